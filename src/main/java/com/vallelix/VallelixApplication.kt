/*
 * Builds the app's dependency graph when the process starts and signs in before any screen opens.
 * onCreate creates the component, injects this object's fields, signs in against the component's
 * StubServer, then copies the session's account, network and user into shared storage and the user
 * repository, which later screens read. The injected fields are only usable after
 * component.inject.
 */
package com.vallelix

import android.app.Application
import com.vallelix.dagger.AppComponent
import com.vallelix.dagger.DaggerAppComponent
import com.vallelix.storage.repository.UserRepository
import com.vallelix.stubs.SignInStandIn
import com.vallelix.util.SharedStorageUtils
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

class VallelixApplication : Application(), HasAndroidInjector {
    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var userRepository: UserRepository

    lateinit var component: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        component = DaggerAppComponent.factory().create(this)
        component.inject(this)
        val session = SignInStandIn.signIn(component.stubServer())
        sharedStorageUtils.accountId = session.accountId
        sharedStorageUtils.networkEid = session.networkEid
        userRepository.storeActiveUser(session.user)
    }

    override fun androidInjector() = androidInjector
}
