/*
 * Draws a grey full-circle track and, over it, a blue arc whose sweep is the progress share of 360
 * degrees, starting at startAngle. Subclasses change startAngle to rotate the arc.
 */
package com.mivirix.app.ui.cview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.oupespower.app.R
import com.mivirix.common.utils.getResColor

/** A ring that fills clockwise with the progress (0..100). */
open class CircleLoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    protected var progress = 0
    protected var startAngle = -90f
    /**
     * A 4 dp stroke in pixels. It also serves as the inset below, so the stroke is not clipped at
     * the view's edges.
     */
    private val stroke = 4 * resources.displayMetrics.density
    private val rect = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke
        color = getResColor(R.color.radius_button_unselected_core_ui)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
        color = getResColor(R.color.cozylife_theme_blue_548CFF)
    }

    fun setCurrentProgress(progress: Int) {
        // Clamped so the sweep stays within one circle; for example, 150 becomes 100 and -5
        // becomes 0.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        rect.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)
        // Progress 25 gives 360 * 25 / 100 = 90 degrees of sweep. The round cap rounds both ends
        // of the arc.
        canvas.drawArc(rect, startAngle, 360f * progress / 100, false, progressPaint)
    }
}
