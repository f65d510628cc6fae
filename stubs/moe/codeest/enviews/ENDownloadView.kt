// Stand-in for ENViews' ENDownloadView (moe.codeest.enviews): a ring with an arc that turns from start()
// until reset().
package moe.codeest.enviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws a faint ring; while running, a quarter arc turns 12° per frame, redrawn every 30 ms.
 */
class ENDownloadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private var running = false
    private var angle = 0f

    fun start() { running = true; invalidate() }

    fun reset() { running = false; angle = 0f; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f * 0.8f
        paint.strokeWidth = r / 8
        paint.alpha = 80
        canvas.drawCircle(width / 2f, height / 2f, r, paint)
        if (!running) return
        paint.alpha = 255
        canvas.drawArc(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r, angle, 90f, false, paint)
        angle = (angle + 12) % 360
        postInvalidateDelayed(30)
    }
}
