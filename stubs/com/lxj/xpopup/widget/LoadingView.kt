// Stand-in for XPopup's LoadingView (com.lxj.xpopup.widget): a spinner of twelve fading strokes.
package com.lxj.xpopup.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; color = Color.GRAY }
    private var step = 0

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f
        paint.strokeWidth = r / 6
        for (i in 0 until 12) {
            paint.alpha = 255 * ((i + step) % 12 + 1) / 12
            canvas.save()
            canvas.rotate(i * 30f, width / 2f, height / 2f)
            canvas.drawLine(width / 2f, height / 2f - r / 2, width / 2f, height / 2f - r + paint.strokeWidth, paint)
            canvas.restore()
        }
        if (isShown) {
            step = (step + 1) % 12
            postInvalidateDelayed(80)
        }
    }
}
