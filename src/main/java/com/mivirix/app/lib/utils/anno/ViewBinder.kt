/*
 * Walks a target's class chain by reflection to fill its @BindView fields and to turn its
 * click-annotated methods into click listeners. Views are found only through the given find
 * function, so binding must run after the content exists. A missing view is logged and skipped,
 * never thrown. Subclass members are handled before those of superclasses.
 */
package com.mivirix.app.lib.utils.anno

import android.os.SystemClock
import android.util.Log
import android.view.View
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Binds the annotations of an activity, fragment or dialog by reflection: @BindView fields get
 * their views, @OnClick/@OnClicks/@PreventQuickOnClick/@NoDoubleOnClicks methods become click
 * listeners. Classes are walked from the concrete one up to [stop] (exclusive).
 */
object ViewBinder {

    fun layoutId(target: Any): Int? = target.javaClass.getAnnotation(LayoutId::class.java)?.value

    fun bind(target: Any, stop: Class<*>, find: (Int) -> View?) {
        var c: Class<*>? = target.javaClass
        // Classes from stop upward are not scanned.
        while (c != null && c != stop) {
            for (f in c.declaredFields) {
                val id = f.getAnnotation(BindView::class.java)?.value ?: continue
                val view = find(id)
                if (view == null) {
                    Log.w("ViewBinder", "${c.name}.${f.name}: no view with id 0x${Integer.toHexString(id)}")
                    continue
                }
                // Allows private fields to be set.
                f.isAccessible = true
                f.set(target, view)
            }
            for (m in c.declaredMethods) {
                val clicks = clicksOf(m)
                if (clicks.isEmpty()) continue
                m.isAccessible = true
                // Shared by every view of this method, so a handled click on one of its views also
                // drops a quick click on another. With a 500 ms timeout, clicks at 1000, 1300 and
                // 1600 ms run, are dropped and run. 0 means no click yet.
                val lastClick = longArrayOf(0L)
                for ((id, timeout) in clicks) {
                    val view = find(id)
                    if (view == null) {
                        Log.w("ViewBinder", "${c.name}.${m.name}(): no view with id 0x${Integer.toHexString(id)}")
                        continue
                    }
                    // setOnClickListener replaces any earlier listener. If several bindings share
                    // an id, the one set last wins, and superclass methods are bound after
                    // subclass ones.
                    view.setOnClickListener { v ->
                        if (timeout > 0) {
                            val now = SystemClock.elapsedRealtime()
                            if (lastClick[0] != 0L && now - lastClick[0] < timeout) return@setOnClickListener
                            lastClick[0] = now
                        }
                        try {
                            // Methods with no parameter are called without the view, all others
                            // with it.
                            if (m.parameterTypes.isEmpty()) m.invoke(target) else m.invoke(target, v)
                        } catch (e: InvocationTargetException) {
                            // Rethrows the handler's own exception instead of the reflection
                            // wrapper.
                            throw e.targetException
                        }
                    }
                }
            }
            c = c.superclass
        }
    }

    /** (view id, quick-click timeout in ms; 0 = none) for each click annotation on [m]. */
    private fun clicksOf(m: Method): List<Pair<Int, Long>> {
        // @OnClick/@OnClicks entries come first with timeout 0, then the timed ones. If an id
        // appears in both, its timed listener is set last and wins.
        val list = ArrayList<Pair<Int, Long>>()
        m.getAnnotation(OnClick::class.java)?.let { list.add(it.value to 0L) }
        m.getAnnotation(OnClicks::class.java)?.value?.forEach { list.add(it.value to 0L) }
        val quick = ArrayList<PreventQuickOnClick>()
        m.getAnnotation(PreventQuickOnClick::class.java)?.let { quick.add(it) }
        m.getAnnotation(NoDoubleOnClicks::class.java)?.value?.let { quick.addAll(it) }
        quick.forEach { p -> p.value.forEach { list.add(it to p.timeout) } }
        return list
    }
}
