package com.mivirix.app.ui.appWidget.group

import android.content.Intent
import android.widget.RemoteViewsService

/** Serves the rows of the group widget's list. */
class GroupQuickControlServer : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory = GroupQuickControlFactory(applicationContext)
}
