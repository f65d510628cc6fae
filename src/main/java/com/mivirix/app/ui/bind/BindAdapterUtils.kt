/*
 * Data-binding adapters for XML attributes. bottomTabIcon sets a button's image resource directly.
 * setImage and setImageByResId load a URL or a resource id into an image view through Glide.
 */
package com.mivirix.app.ui.bind

import android.widget.ImageButton
import android.widget.ImageView

import androidx.databinding.BindingAdapter

import com.mivirix.app.lib.utils.GlideApp

@BindingAdapter("bottomTabIcon")
fun bottomTabIcon(ib: ImageButton, iconRes: Int) {
  ib.setImageResource(iconRes)
}

@BindingAdapter("setImage")
fun setImage(iv: ImageView, url: String) {
  GlideApp.with(iv)
      .load(url)
      .into(iv)
}

@BindingAdapter("setImageByResId")
fun setImageByResId(iv: ImageView, resId: Int) {
  GlideApp.with(iv)
      .load(resId)
      .into(iv)
}
