/*
 * Seven states for the update-request, download and install stages, each ending in success or
 * failure.
 */
package com.mivirix.tiny.mpaas.channel

enum class TinyOpenState {
    REQUEST_UPDATEING,
    DOWLOADING,
    DOWLOAD_SUCCESS,
    DOWLOAD_FAIL,
    INSTALLING,
    INSTALL_SUCCESS,
    INSTALL_FAIL,
}
