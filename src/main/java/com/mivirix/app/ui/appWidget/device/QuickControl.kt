/*
 * Holds one widget row's device id, name, icon URL, online flag and switch value.
 */
package com.mivirix.app.ui.appWidget.device

class QuickControl(
    var online: Boolean?,
    var switch: String?,
    var deviceID: String?,
    var name: String?,
    var ioca: String?
)
