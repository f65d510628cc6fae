/*
 * Spins the inherited progress ring by animating its start angle through a full turn every 1.5
 * seconds, with no end. startAnim also registers a lifecycle observer that stops the spin on
 * destroy. stopAnim cancels the animator and unregisters that observer, so the ring can be started
 * again without leaking either.
 */
package com.mivirix.app.ui.cview

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** The progress ring, turning while animated (pairing screens). */
class CircleLoading2View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CircleLoadingView(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null
    private var observedLifecycle: Lifecycle? = null
    private var lifecycleObserver: LifecycleEventObserver? = null

    /** Turns the ring until stopAnim() or until [lifecycle] is destroyed. */
    fun startAnim(lifecycle: Lifecycle) {
        // Stopping first drops any earlier animator and observer, so repeated starts keep only one
        // of each.
        stopAnim()
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // Offset by -90 so the turn begins at the top. For example, an animated value of 90
            // puts the arc start at 0, the right side.
            addUpdateListener { startAngle = -90f + it.animatedValue as Float; invalidate() }
            start()
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) stopAnim()
        }
        observedLifecycle = lifecycle
        lifecycleObserver = observer
        lifecycle.addObserver(observer)
    }

    fun stopAnim() {
        animator?.cancel()
        animator = null
        lifecycleObserver?.let { observedLifecycle?.removeObserver(it) }
        lifecycleObserver = null
        observedLifecycle = null
    }
}
