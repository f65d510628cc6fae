/*
 * Image view that acts as a checkbox, showing one of two drawables and keeping the checked state
 * in a LiveData that others can observe. setCheckedStatus updates the state, the enabled flag and
 * the image together. The click wrapper and changeCheckedStatus both go through it.
 */
package com.mivirix.app.ui.cview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.MutableLiveData

import app.oupespower.app.R

import com.mivirix.common.utils.getResDrawable

class CheckBoxImage : AppCompatImageView {

  var checkedRes: Drawable = getResDrawable(R.mipmap.app_check_flag25_blue_selected)!!
  var uncheckedRes: Drawable = getResDrawable(R.mipmap.app_check_flag25_unselected)!!

  /**
   * 已选择
   */
  val checkedObservable: MutableLiveData<Boolean> = MutableLiveData()

  constructor(context: Context) : super(context) {
    checkedObservable.value = false
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    // Styleable indexes 0, 1 and 2 are read as the checked drawable, the initial checked flag and
    // the unchecked drawable. A missing drawable keeps the mipmap default.
    val ta = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxImage)
    ta.getDrawable(0)?.let {
      checkedRes = it
    }
    ta.getDrawable(2)?.let {
      uncheckedRes = it
    }
    ta.getBoolean(1, false).let {
      checkedObservable.value = it
    }
    ta.recycle()

    setCheckedStatus(checkedObservable.value == true)
  }

  @JvmOverloads
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  override fun setOnClickListener(listener: View.OnClickListener?) {
    super.setOnClickListener { view ->
      val oldIsChecked = checkedObservable.value ?: false
      listener?.onClick(view)
      // The view toggles only if the listener left the state unchanged. Example: the state is
      // false. If the listener set it to true, nothing more happens. If it left it false, it
      // becomes true.
      if (oldIsChecked == checkedObservable.value) {
        setCheckedStatus(checkedObservable.value != true)
      }
    }
  }

  fun setOnClickListenerHandChangeCheckStatus(listener: (View) -> Unit) {
    super.setOnClickListener {
      listener(it)
    }
  }

  fun changeCheckedStatus() {
    setCheckedStatus(checkedObservable.value != true)
  }


  fun setCheckedStatus(isChecked: Boolean, enable: Boolean = true) {
    this.isEnabled = enable
    if (checkedObservable.value != isChecked) {
      checkedObservable.value = isChecked
      checkedObservable.value
    }
    when {
      isChecked -> this.setImageDrawable(checkedRes)
      else -> this.setImageDrawable(uncheckedRes)
    }
  }
}
