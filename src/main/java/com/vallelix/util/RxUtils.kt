/*
 * RxJava helpers: a four-value tuple and two stream combinators.
 */
package com.vallelix.util

import io.reactivex.rxjava3.core.Observable

data class Quadruple<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)

/**
 * Emits nothing until all three sources have emitted, then a Triple of the latest values on each
 * later emission.
 */
fun <A : Any, B : Any, C : Any> combineLatestWithTriple(
    first: Observable<A>,
    second: Observable<B>,
    third: Observable<C>,
): Observable<Triple<A, B, C>> = Observable.combineLatest(first, second, third) { a, b, c -> Triple(a, b, c) }

/**
 * The item follows only after this stream completes; on error it is never emitted.
 */
fun <T : Any> Observable<T>.concatWith(item: T): Observable<T> = concatWith(Observable.just(item))
