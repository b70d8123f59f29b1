/*
 * Gives view models a one-way loop: posted actions pass through an interactor's transformer,
 * results are folded into state on a reduce scheduler, and the state is published on a UI
 * scheduler. OneShot wraps the events carried in that state.
 */
package com.vallelix.viewmodel.rx

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.PublishSubject

/** Turns actions into results; a view model reduces the results to its state. */
interface Interactor<A : Any, R : Any> {
    fun actionProcessor(): ObservableTransformer<in A, out R>
}

/**
 * A value that is handed out once, to the first consumer that asks for it. A state handed again to
 * a view made anew carries it spent, so the event does not happen twice.
 */
class OneShot<T>(private val value: T?) {
    private var taken = false

    /**
     * Returns the value on the first call and null afterwards; a null value never marks itself
     * taken.
     */
    @Synchronized
    fun get(@Suppress("UNUSED_PARAMETER") consumer: Any): T? = value.takeUnless { taken }?.also { taken = true }

    companion object {
        fun <T> empty(): OneShot<T> = OneShot(null)
    }
}

/** Posted actions run through the interactor; each result is reduced into the state shown to the UI. */
abstract class RxViewModel<A : Any, R : Any, S : Any>(
    interactor: Interactor<A, R>,
    uiScheduler: Scheduler,
    reduceScheduler: Scheduler,
) : ViewModel() {
    private val actions = PublishSubject.create<A>()
    private val state = MutableLiveData<S>()

    abstract fun getDefaultState(): S

    abstract fun stateReducer(): (S, R) -> S

    /**
     * getDefaultState runs here, during base construction and before subclass properties are set,
     * so it must not read them; scan emits that default first, so observers get a state before any
     * action, and the final LiveData write needs uiScheduler to be the main thread.
     */
    private val disposable = actions.compose(interactor.actionProcessor())
        .observeOn(reduceScheduler)
        .scan(getDefaultState()) { state, result -> stateReducer()(state, result) }
        .observeOn(uiScheduler)
        .subscribe { state.value = it }

    fun observeUiState(owner: LifecycleOwner, observer: Observer<in S>) = state.observe(owner, observer)

    /**
     * The subscription exists from construction on, so no posted action is dropped.
     */
    protected fun postAction(action: A) = actions.onNext(action)

    override fun onCleared() = disposable.dispose()
}
