package com.mivirix.app.ui.page.homeDrawer.colorView

/** Told the colour a [ColorGradientView] now shows. */
interface OnColorChangedListener {
    fun onColorChanged(color: Int)
}
