/*
 * Holds one Wi-Fi network's SSID, password and a BSSID that defaults to empty.
 */
package com.mivirix.app.ui

data class WifiInfo (
    var ssid: String,
    var bssid: String = "",
    var pwd: String
)
