// Plain stand-in for sign-in, which is not rebuilt here: it hands over the account, network and
// user that the server's replacement has signed in, with no credentials asked or checked.
package com.vallelix.stubs

import com.vallelix.module.data.model.domain.UserModel

object SignInStandIn {
    data class Session(val accountId: String, val networkEid: String, val user: UserModel)

    fun signIn(server: StubServer): Session =
        Session(server.accountIdOf(server.signedInUserEid), server.networkEid, server.user(server.signedInUserEid))
}
