/*
 * Single-method callback that an observable calls with itself and the data.
 */
package com.mivirix.common.utils.obv

/**
 * <p>观察者</p>
 */
fun interface NewObserver<T> {
    fun update(observable: NewObservable<T>, data: T)
}
