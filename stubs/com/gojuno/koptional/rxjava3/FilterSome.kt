// Stand-in for koptional's rxjava3 extensions: only what this app calls.
package com.gojuno.koptional.rxjava3

import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.rxjava3.core.Observable

fun <T : Any> Observable<out Optional<T>>.filterSome(): Observable<T> =
    ofType(Some::class.java).map { @Suppress("UNCHECKED_CAST") (it as Some<T>).value }
