package com.mivirix.net.lan.ble.message

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.message.abs.BaseBleMessage
import com.mivirix.net.lan.ble.pojo.BlePackage
import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * A command to a device that holds the sender until the device has answered (or BLE_ANSWER_TIMEOUT
 * passed), so that no other message is written between; then [onDone] runs. [cmd] names the command.
 */
open class BleLockMessage(
    blePackages: List<BlePackage>, var device: BleDevice?, internal var cmd: Int = -1, private val onDone: (() -> Unit)? = null,
) : BaseBleMessage(blePackages) {

    override val chacUuid: UUID get() = BleConstant.UUID_WRITE

    protected fun frames() = blePackages.map { it.toHexCmdToBytes() }

    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        awaitAnswer(device) { writeFrames(device, frames(), serviceUuid, chacUuid) }
        onDone?.invoke()
    }
}
