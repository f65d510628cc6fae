// Stand-in for BackgroundLibrary's DrawableCreator (com.noober.background): builds a GradientDrawable.
package com.noober.background.drawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * Every build() gives the same GradientDrawable; the stroke is set only when its width is above
 * zero.
 */
class DrawableCreator {
    class Builder {
        private val drawable = GradientDrawable()
        private var strokeWidth = 0f
        private var strokeColor = 0

        fun setSolidColor(color: Int) = apply { drawable.setColor(color) }
        fun setStrokeColor(color: Int) = apply { strokeColor = color }
        fun setStrokeWidth(width: Float) = apply { strokeWidth = width }
        fun setCornersRadius(radius: Number) = apply { drawable.cornerRadius = radius.toFloat() }
        fun build(): Drawable = drawable.apply { if (strokeWidth > 0) setStroke(strokeWidth.toInt(), strokeColor) }
    }
}
