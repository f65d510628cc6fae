package com.mivirix.app.ui.cview

import android.content.Context
import com.mivirix.app.init.AppInit
import com.scwang.smart.refresh.header.ClassicsHeader

/** The app's pull-to-refresh header: the classic header (arrow, spinner, state text). */
class OneRefreshHeader(context: Context?) : ClassicsHeader(context ?: AppInit.context)
