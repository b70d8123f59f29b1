/*
 * Each subscription to observeCombinedToggles starts a fresh fetch, caches a success, then follows
 * the cache. A failed fetch is swallowed, so the observer gets the last cached toggles, or nothing
 * until a later fetch by any observer succeeds.
 */
package com.vallelix.storage.repository.featuretoggle

import com.vallelix.module.data.api.VallelixApi
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

data class CombinedToggles(val taskManagementFeedback: Boolean, val taskManagementV2: Boolean)

/** Keeps the server's feature toggles in memory, fetched anew for each observer. */
@Singleton
class FeatureToggleRepository @Inject constructor(private val api: VallelixApi) {
    private val toggles = BehaviorSubject.create<CombinedToggles>()

    fun observeCombinedToggles(): Observable<CombinedToggles> =
        api.getFeatureToggles()
            .doOnSuccess(toggles::onNext)
            .ignoreElement()
            .onErrorComplete()
            .andThen(toggles.hide())
}
