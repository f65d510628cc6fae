// Stand-in for ViewPagerIndicator's CirclePageIndicator: the served build (fr.avianey 2.4.1.1) is written
// against the old support ViewPager, so it cannot take an androidx ViewPager. One dot per page, the current
// one filled.
package com.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Size and colours are fixed here at a 4 dp radius, white fill and grey outline. The library
     * reads radius, fill and stroke colours from XML attributes, which this stub ignores.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.GRAY }
    private var pager: ViewPager? = null

    fun setViewPager(view: ViewPager) {
        pager = view
        view.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        requestLayout()
        invalidate()
    }

    private val count get() = pager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((count * radius * 3).toInt(), widthMeasureSpec), resolveSize((radius * 3).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val n = count
        val start = (width - (n * 3 - 1) * radius) / 2 + radius
        for (i in 0 until n) {
            val x = start + i * 3 * radius
            canvas.drawCircle(x, height / 2f, radius, if (i == pager?.currentItem) paint else stroke)
        }
    }
}
