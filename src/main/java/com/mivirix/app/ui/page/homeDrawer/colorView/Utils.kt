package com.mivirix.app.ui.page.homeDrawer.colorView

import android.graphics.Color

object Utils {
    /** Hex digits of [color]: "AARRGGBB" with alpha, else "RRGGBB" (upper case). */
    fun toHexString(color: Int, withAlpha: Boolean): String =
        if (withAlpha) String.format("%08X", color) else String.format("%06X", color and 0xFFFFFF)

    /**
     * A lamp's colour as the colour panel shows it: the panel holds hue and saturation only, so the
     * colour is taken to full brightness (e.g. a dimmed red 0x800000 gives 0xFF0000).
     */
    fun reverseColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = 1f
        return Color.HSVToColor(hsv)
    }
}
