package com.mivirix.net.lan.ble.ota.jieli

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError

/**
 * <p> ClassName:包名.UpgradeCallback.kt
 * <p> Description: 升级回调
 */
interface UpgradeCallback : IUpgradeCallback {
    /**
     * OTA升级错误回调
     * @param error 错误信息
     */
    override fun onError(error: BaseError) {
    }

    /**
     * 开始OTA
     */
    override fun onStartOTA() {

    }


    /**
     * 停止OTA
     */
    override fun onStopOTA() {

    }

    /**
     * 取消OTA
     */
    override fun onCancelOTA() {

    }


    /**
     * 升级进度回调
     * @param type      升级类型
     * @param progress 升级进度
     */
    override fun onProgress(type: Int, progress: Float) {

    }


    /**
     * 需要重连升级
     */
    override fun onNeedReconnect(address : String) {

    }
}
