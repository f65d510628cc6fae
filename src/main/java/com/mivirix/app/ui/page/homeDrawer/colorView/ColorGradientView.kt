/*
 * Draws a hue and saturation disc with a ring on the current colour, and maps touches back to a
 * colour. The hsv array is the only colour state: setColor and touches write it, onDraw reads it
 * to place the ring, and the color getter converts it. The two gradient shaders depend on the
 * view's size, so onSizeChanged must run before the disc can be drawn.
 */
package com.mivirix.app.ui.page.homeDrawer.colorView

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A colour wheel: the angle picks the hue, the distance from the centre the saturation (white at the
 * centre), at full brightness. Touching or dragging picks a colour and tells the listener.
 */
class ColorGradientView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val satPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.WHITE }
    /**
     * Hue in degrees 0 to 360, saturation 0 to 1; the value stays 1 because setColor forces it and
     * touches never change it.
     */
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var listener: OnColorChangedListener? = null

    /** The colour shown; setting it moves the selector and tells the listener. */
    var color: Int
        get() = Color.HSVToColor(hsv)
        set(value) = setColor(value, true, true)

    fun setOnColorChangedListener(listener: OnColorChangedListener?) {
        this.listener = listener
    }

    /** Shows [color] (its hue and saturation); [redraw] repaints at once, [callback] tells the listener. */
    fun setColor(color: Int, redraw: Boolean, callback: Boolean) {
        Color.colorToHSV(color, hsv)
        // Brightness is dropped so a dim colour sits at its hue and saturation, and the getter
        // then returns the bright version: 0x800000 reads back as 0xFF0000.
        hsv[2] = 1f
        if (redraw) invalidate()
        if (callback) listener?.onColorChanged(this.color)
    }

    private val cx get() = width / 2f
    private val cy get() = height / 2f
    /**
     * Half the shorter side less 8 px, e.g. 92 for a 200 by 300 view; a tiny view gives zero or
     * less, which is why the shader setup and drawing return early.
     */
    private val radius get() = min(width, height) / 2f - 8f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (radius <= 0) return
        // Stops at 0, 60 … 300 and 360 % 360 = 0, so the sweep ends on red where it began and the
        // wheel has no seam.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        wheelPaint.shader = SweepGradient(cx, cy, hues, null)
        // White fading to transparent at the rim makes saturation grow with distance, the same
        // mapping that onTouchEvent and onDraw use.
        satPaint.shader = RadialGradient(cx, cy, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (radius <= 0) return
        canvas.drawCircle(cx, cy, radius, wheelPaint)
        canvas.drawCircle(cx, cy, radius, satPaint)
        val angle = Math.toRadians(hsv[0].toDouble())
        // Saturation times radius is the ring's distance from the centre, along the hue angle;
        // onTouchEvent inverts this mapping.
        val d = hsv[1] * radius
        canvas.drawCircle(cx + (d * cos(angle)).toFloat(), cy + (d * sin(angle)).toFloat(), 12f, selectorPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // While the finger is down, the parent may not take the drag over; UP hands
                // control back.
                parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP)
                val dx = event.x - cx
                val dy = event.y - cy
                // With y pointing down, atan2 measures clockwise from the +x axis, matching the
                // sweep gradient; a negative result wraps around, so -90 becomes 270.
                var hue = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                if (hue < 0) hue += 360f
                hsv[0] = hue
                // A touch outside the disc clamps to 1, e.g. 184 px out on a radius of 92 gives 2,
                // then 1.
                hsv[1] = min(1f, sqrt(dx * dx + dy * dy) / radius)
                invalidate()
                // The listener is called on every down, move and up, so a drag sends many calls.
                listener?.onColorChanged(color)
                return true
            }
        }
        // Other actions, such as CANCEL, go to the View's default handling.
        return super.onTouchEvent(event)
    }
}
