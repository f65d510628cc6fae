package com.mivirix.net.lan.bt

/**
 * Hears a file sent over classic Bluetooth (BtHelper.startSendFile). What BtHelper reports
 * (onSendStatus, onComplete, onError(code)) reaches onProgress, onFinish and onError(code, message)
 * unless overridden.
 */
interface BtSendFileStatusCallback {
    fun onStart() {}

    /** [progress] percent sent; [isSendEnd] when the last piece is written, [isComplete] when the device has printed it. */
    fun onSendStatus(progress: Int, isSendEnd: Boolean, isComplete: Boolean) = onProgress(progress, 100)

    fun onComplete() = onFinish()

    fun onError(errorCode: Int) = onError(errorCode, "error $errorCode")

    fun correctOffset(offset: Int) {}

    fun onProgress(offset: Int, total: Int) {}

    fun onFinish() {}

    fun onError(errorCode: Int, errorMessage: String) {}
}
