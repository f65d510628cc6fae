package com.mivirix.app.ui.cview

import android.content.Context
import android.util.AttributeSet

/** The small progress ring of a device row while it is being paired. */
class CircleLoading3View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CircleLoadingView(context, attrs, defStyleAttr)
