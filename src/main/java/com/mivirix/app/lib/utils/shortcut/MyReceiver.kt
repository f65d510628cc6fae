package com.mivirix.app.lib.utils.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.oupespower.app.R
import com.hjq.toast.ToastUtils

/** Told by the launcher that a pinned shortcut was added. */
class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ToastUtils.show(context.getString(R.string.shortcut_added))
    }
}
