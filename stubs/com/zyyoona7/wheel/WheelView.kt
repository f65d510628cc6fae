// Stand-in for zyyoona7 WheelView: a wheel of items (an android NumberPicker) showing each item's text.
package com.zyyoona7.wheel

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * Each item shows its getWheelText(), or else its toString(), as a NumberPicker displayed value.
 */
interface IWheelEntity {
    fun getWheelText(): String
}

class WheelView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    fun interface OnItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView<T>, data: T, position: Int)
    }

    private var items: List<T> = emptyList()
    val data: List<T> get() = items

    fun setData(list: List<T>) {
        items = list
        displayedValues = null
        minValue = 0
        maxValue = maxOf(list.size - 1, 0)
        displayedValues = list.map { (it as? IWheelEntity)?.getWheelText() ?: it.toString() }.toTypedArray().takeIf { it.isNotEmpty() }
    }

    fun setSelectedItemPosition(position: Int) { value = position }

    fun setOnItemSelectedListener(l: OnItemSelectedListener<T>) {
        setOnValueChangedListener { _, _, position -> l.onItemSelected(this, data[position], position) }
    }
}
