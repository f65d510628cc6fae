package com.mivirix.common.utils.obv

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * <p>被观察者</p>
 * Observers are told on the main thread; one added with a lifecycle is removed when it is destroyed,
 * one added with a tag can be removed by that tag.
 */
class NewObservable<T> {
    private val observers = mutableListOf<Pair<String?, NewObserver<T>>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun addObserver(lifecycle: Lifecycle?, observer: NewObserver<T>) = addObserver(lifecycle, null, observer)

    fun addObserver(lifecycle: Lifecycle?, tag: String?, observer: NewObserver<T>) {
        val entry = tag to observer
        synchronized(observers) { observers.add(entry) }
        lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) synchronized(observers) { observers.remove(entry) }
        })
    }

    fun deleteObserverByTag(tag: String?) {
        synchronized(observers) { observers.removeAll { it.first == tag } }
    }

    fun notifyObservers(data: T) {
        val current = synchronized(observers) { observers.toList() }
        mainHandler.post { current.forEach { it.second.update(this, data) } }
    }
}
