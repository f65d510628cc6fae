// Stand-in for kongzue StackLabelView's StackLabel: tappable text labels laid out in wrapping rows.
package com.kongzue.stacklabelview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Attributes reach only ViewGroup, so the library's own label styling attributes, such as text
 * colour, size, background and margins, have no effect. Every label gets the same grey rounded
 * box.
 */
class StackLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    fun interface OnLabelClickListener {
        fun onClick(index: Int, v: View, s: String)
    }

    private var listener: OnLabelClickListener? = null
    private val gap = (8 * resources.displayMetrics.density).toInt()

    fun addLabel(text: String) {
        val index = childCount
        addView(TextView(context).apply {
            this.text = text
            setPadding(gap * 2, gap, gap * 2, gap)
            background = GradientDrawable().apply { cornerRadius = gap.toFloat(); setColor(Color.parseColor("#EEEEEE")) }
            setOnClickListener { listener?.onClick(index, it, text) }
        })
    }

    fun setOnLabelClickListener(l: OnLabelClickListener) { listener = l }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val max = MeasureSpec.getSize(widthMeasureSpec).let { if (it == 0) Int.MAX_VALUE else it }
        var x = 0; var y = 0; var row = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            c.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (x > 0 && x + c.measuredWidth > max) { x = 0; y += row + gap; row = 0 }
            x += c.measuredWidth + gap
            row = maxOf(row, c.measuredHeight)
        }
        setMeasuredDimension(resolveSize(if (max == Int.MAX_VALUE) x else max, widthMeasureSpec), resolveSize(y + row, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0; var y = 0; var row = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (x > 0 && x + c.measuredWidth > r - l) { x = 0; y += row + gap; row = 0 }
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            x += c.measuredWidth + gap
            row = maxOf(row, c.measuredHeight)
        }
    }
}
