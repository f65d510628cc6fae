/*
 * Gives each collection request a new QuickControlFactory built with the application context and
 * intent.
 */
package com.mivirix.app.ui.appWidget.device

import android.content.Intent
import android.widget.RemoteViewsService

class   QuickControlServer : RemoteViewsService() {
    override fun onGetViewFactory(p0: Intent?): RemoteViewsFactory {
        return QuickControlFactory(applicationContext,p0)
    }


}
