/*
 * Base for BLE messages: holds the packages to send and fixes the service UUID to
 * BleConstant.UUID_SERVICE, leaving the characteristic UUID and the sending step to subclasses.
 */
package com.mivirix.net.lan.ble.message.abs

import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.pojo.BlePackage

import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

abstract class BaseBleMessage(blePackages: List<BlePackage>) {
    var blePackages: List<BlePackage> = blePackages
    protected val serviceUuid: UUID
        get() = BleConstant.UUID_SERVICE

    abstract fun onHandlerMessage(lock: ReentrantLock, condition: Condition)

    abstract val chacUuid: UUID

    open fun onDestory() {}

}
