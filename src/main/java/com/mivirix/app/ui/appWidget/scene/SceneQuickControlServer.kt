package com.mivirix.app.ui.appWidget.scene

import android.content.Intent
import android.widget.RemoteViewsService

/** Serves the rows of the scene widget's list. */
class SceneQuickControlServer : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory = SceneQuickControlFactory(applicationContext)
}
