/*
 * Sends a list of BLE packages to the device's write characteristic one at a time. Each write
 * starts from the previous write's success callback, so packages go out in list order and never
 * overlap. A failed write repeats the same package, using a failure counter that every success
 * resets.
 */
package com.mivirix.net.lan.ble.message

import android.bluetooth.BluetoothGattCharacteristic

import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.message.abs.BaseBleMessage
import com.mivirix.net.lan.ble.pojo.BlePackage

import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class BleWriteMessage(blePackages: List<BlePackage>, var device: BleDevice?, internal var cmd: Int = -1)
    : BaseBleMessage(blePackages) {


    /**
     * Returns without writing only when the device is known and not connected; a null device still
     * goes on to the write.
     */
    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        if (device?.isConnected == false) return
        var iter = blePackages.iterator()
        writeBle(iter, iter.next())
    }

    /**
     * Counts consecutive failures of the current package; with a limit of N, one package gets at
     * most N + 1 attempts.
     */
    protected var writeFailCount = 0

    // Writes the packages one after another; a failed write is retried up to BLE_FAIL_REWRITE_COUNT times
    private fun writeBle(iterator: Iterator<BlePackage>, writePkg: BlePackage) {
        BleHelper.ble.writeByUuid(device, writePkg.toHexCmdToBytes(), serviceUuid,
            chacUuid, object : BleWriteCallback<BleDevice?>() {

                override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
                    writeFailCount = 0

                    if (iterator.hasNext())
                        writeBle(iterator, iterator.next())
                }

                override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
                    super.onWriteFailed(device, failedCode)
                    // Once the limit is reached the chain stops, and the remaining packages are
                    // not written.
                    if (writeFailCount < BleConstant.BLE_FAIL_REWRITE_COUNT) {
                        writeBle(iterator, writePkg)
                        writeFailCount++
                    }
                }


            })
    }

    override val chacUuid: UUID
        get() = BleConstant.UUID_WRITE

    override fun onDestory() {
        super.onDestory()
    }
}
