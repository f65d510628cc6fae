// Stand-in for SeparatedEditText (com.kenny.separatededittext): a code field drawn as one box per character
// (android:maxLength boxes, else 6) that reports each change and the moment all boxes are filled.
package com.kenny.separatededittext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Only the attributes AppCompatEditText reads take effect here. The library's own styling
 * attributes, such as box type, colours and spacing, are ignored, and the boxes are drawn in the
 * text colour.
 */
class SeparatedEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    interface TextChangedListener {
        fun textChanged(changeText: CharSequence)
        fun textCompleted(text: CharSequence)
    }

    private var listener: TextChangedListener? = null
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
    private val count get() = filters.filterIsInstance<InputFilter.LengthFilter>().firstOrNull()?.max ?: 6

    init {
        isCursorVisible = false
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, c: Int) {}
            override fun afterTextChanged(s: Editable) {
                listener?.textChanged(s)
                if (s.length == count) listener?.textCompleted(s)
                invalidate()
            }
        })
    }

    fun setTextChangedListener(l: TextChangedListener) { listener = l }

    override fun onDraw(canvas: Canvas) {
        val n = count
        val w = width.toFloat() / n
        val text = text?.toString() ?: ""
        boxPaint.color = currentTextColor
        paint.color = currentTextColor
        paint.textAlign = Paint.Align.CENTER
        for (i in 0 until n) {
            canvas.drawRect(i * w + 4, 4f, (i + 1) * w - 4, height - 4f, boxPaint)
            if (i < text.length) canvas.drawText(text, i, i + 1, i * w + w / 2, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }
}
