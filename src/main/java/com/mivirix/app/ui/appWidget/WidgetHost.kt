package com.mivirix.app.ui.appWidget

import com.mivirix.app.AppParams

/** The host a widget's request goes to: the debug server when one is set ("__debug_url"), else [host]. */
fun widgetHost(host: String): String =
    if (AppParams.isTestServer() == true) AppParams.testHost.trimEnd('/') else host
