package com.mivirix.common.state.manage

import com.mivirix.common.deamon.IChecker

import java.util.ArrayList

abstract class BaseManager<Listener> : IChecker {
    /**
     * Dispatches iterate a copy of this list, so a listener may be added or removed during one.
     */
    var mListener: MutableList<Listener> = ArrayList<Listener>()
    /**
     * Empty by default; subclasses that need periodic work override it.
     */
    override fun onAppDeamonCheck() {

    }

    open fun addListener(listener: Listener){
        mListener.add(listener)
    }

    open fun rmListener(listener:Listener){
        mListener.remove(listener)
    }
}
