/*
 * Holds the signed-in user in a BehaviorSubject that starts empty. New observers get None until
 * storeActiveUser is called, and after that always the latest user. hide() keeps callers from
 * pushing values.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.UserModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the signed-in user in memory. */
@Singleton
class UserRepository @Inject constructor() {
    private val activeUser = BehaviorSubject.createDefault<Optional<UserModel>>(None)

    fun observeActiveUser(): Observable<Optional<UserModel>> = activeUser.hide()

    fun storeActiveUser(user: UserModel) = activeUser.onNext(user.toOptional())
}
