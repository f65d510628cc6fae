package com.mivirix.app.ui.cview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.oupespower.app.R
import com.mivirix.common.utils.getResColor

/** A text button with round corners; its fill shows whether it is selected. */
class RadiusButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val bg = GradientDrawable()

    private val selectableStatus = MutableLiveData(false)

    /** Whether the button is selected, as last set by [setSelectStatus]. */
    fun getSelectableStatus(): LiveData<Boolean> = selectableStatus

    init {
        gravity = Gravity.CENTER
        bg.cornerRadius = 22 * resources.displayMetrics.density
        if (background == null) {
            bg.setColor(getResColor(R.color.cozylife_theme_blue_548CFF))
            background = bg
        }
    }

    /** Selected buttons are filled with the theme blue, others grey; [enable] sets clickability. */
    fun setSelectStatus(select: Boolean, enable: Boolean) {
        isSelected = select
        isEnabled = enable
        selectableStatus.value = select
        bg.setColor(getResColor(if (select) R.color.cozylife_theme_blue_548CFF else R.color.radius_button_unselected_core_ui))
        background = bg
    }
}
