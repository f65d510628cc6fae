/*
 * Holds a device id paired with a message that defaults to empty.
 */
package com.mivirix.app.lib.repository

data class SceneInfo(var deviceId: String, var msg: String = "")
