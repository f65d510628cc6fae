/*
 * Sets up the networking layer once the user has agreed to the clause. At that point it registers
 * network observers, adds the UDP broadcast checker to the app daemon and configures the Ble
 * library. The Ble configuration covers retries, timeouts, connection limits, scan period and
 * service UUIDs. Only after Ble reports successful init is the Bluetooth status callback
 * installed, which forwards adapter on and off events to BleCallbackListenerManage. Create and
 * destroy just delegate to the base class.
 */
package com.mivirix.net.init

import android.app.Application
import android.content.Context
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.BleLog
import com.mivirix.common.deamon.AppDeamon
import com.mivirix.common.init.BaseInit
import com.mivirix.common.utils.Lg
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.status.BleCallbackListenerManage
import com.mivirix.net.utils.checker.UdpBoardcastChecker

object NetInitImpl: BaseInit() {

    override fun onCreate(app: Application) {
        super.onCreate(app)
    }

    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)
        NetObverseRegister.register()
        AppDeamon.registerChecker(UdpBoardcastChecker)
        // Auto-connect is fixed off here rather than taken from configuration.
        var autoConnect = false
        Ble.options()
            //设置是否输出debug日志
            .setLogBleEnable(Lg.isDebug)
            //设置是否抛出蓝牙异常
            .setThrowBleException(Lg.isDebug)
            // 是否自动连接
            .setAutoConnect(autoConnect)
            // 是否忽略重复
            .setIgnoreRepeat(false)
            // 服务绑定失败重试次数
            .setServiceBindFailedRetryCount(3)
            // 连接失败重试次数
            .setConnectFailedRetryCount(7)
            // 连接超时时间
            .setConnectTimeout(BleConstant.DEVICE_RECONNECT_TIMEOUT)
            // 设置最大连接数
            .setMaxConnectNum(7)
            // 扫描周期
            .setScanPeriod(BleConstant.SCAN_TIMEOUT)
            .setUuidService(BleConstant.UUID_SERVICE)
            .setUuidWriteCha(BleConstant.UUID_WRITE)
            .setUuidNotifyCha(BleConstant.UUID_NOTIRY)
            .setBleWrapperCallback(BleCallbackListenerManage)
            .create(app as Context, object : Ble.InitCallback {
                override fun success() {
                    BleLog.e("MainApplication", "初始化成功")
                    // Registered inside success, so a failed init leaves no status callback in
                    // place.
                    BleHelper.ble.setBleStatusCallback{
                        if (it) {
                            BleCallbackListenerManage.bluetoothOn()
                        } else {
                            BleCallbackListenerManage.bluetoothOff()
                        }
                    }

                }

                override fun failed(failedCode: Int) {
                    // A failure is only logged with its code; nothing retries initialization.
                    BleLog.e("MainApplication", "初始化失败：$failedCode")
                }
            })

    }

    override fun onDestory(app: Application) {
        super.onDestory(app)
    }
}
