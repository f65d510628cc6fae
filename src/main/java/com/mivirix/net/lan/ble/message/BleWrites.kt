package com.mivirix.net.lan.ble.message

import android.bluetooth.BluetoothGattCharacteristic
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.net.device.abs.Device
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.net.lan.ble.status.BleCmdResultListenerManage
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** How long a lock message waits for its writes, and then for the device's answer. */
internal const val BLE_WRITE_TIMEOUT = 3000L
internal const val BLE_ANSWER_TIMEOUT = 2000L

/**
 * Writes [frames] one after the other (each after the previous one succeeded, a failed one again up
 * to BLE_FAIL_REWRITE_COUNT times) and tells whether all were written within [timeout] ms.
 */
internal fun writeFrames(device: BleDevice?, frames: List<ByteArray>, service: UUID, chac: UUID, timeout: Long = BLE_WRITE_TIMEOUT): Boolean {
    if (device == null || !device.isConnected || frames.isEmpty()) return false
    val done = CountDownLatch(1)
    var ok = false
    fun write(index: Int, failures: Int) {
        BleHelper.ble.writeByUuid(device, frames[index], service, chac, object : BleWriteCallback<BleDevice>() {
            override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
                if (index + 1 < frames.size) write(index + 1, 0) else {
                    ok = true
                    done.countDown()
                }
            }

            override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
                if (failures < BleConstant.BLE_FAIL_REWRITE_COUNT) write(index, failures + 1) else done.countDown()
            }
        })
    }
    write(0, 0)
    return done.await(timeout, TimeUnit.MILLISECONDS) && ok
}

/** Waits up to [timeout] ms, while [send] runs, for the device at the address to answer; true if it did. */
internal fun awaitAnswer(device: BleDevice?, timeout: Long = BLE_ANSWER_TIMEOUT, send: () -> Boolean): Boolean {
    val mac = device?.bleAddress ?: return false
    val answered = CountDownLatch(1)
    val listener: (Int, BleCmdResult, Device) -> Unit = { _, _, _ -> answered.countDown() }
    BleCmdResultListenerManage.addUnBindBleCmdResultListener(mac, listener)
    try {
        return send() && answered.await(timeout, TimeUnit.MILLISECONDS)
    } finally {
        BleCmdResultListenerManage.rmUnBindBleCmdResultListener(mac, listener)
    }
}
