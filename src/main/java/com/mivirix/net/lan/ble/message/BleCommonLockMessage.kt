/*
 * Writes caller-chosen hex frames to a caller-chosen service and characteristic, and reports the
 * outcome only by calling ok or fail with sn. It does not wait for an answer from the device, so
 * the sender is freed as soon as the writes finish or time out.
 */
package com.mivirix.net.lan.ble.message

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.lan.ble.message.abs.BaseBleMessage
import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Frames (hex) a mini-program writes to any characteristic: all written within [timeout] ms (or
 * BLE_WRITE_TIMEOUT) gives [ok]([sn]), else [fail]([sn]).
 */
class BleCommonLockMessage(
    private val pkgs: List<String>, private val device: BleDevice?, service: String, chac: String, private val sn: String,
    private val timeout: Int?, private val ok: (String) -> Unit, private val fail: (String) -> Unit,
) : BaseBleMessage(emptyList()) {
    private val service: UUID = UUID.fromString(service)
    override val chacUuid: UUID = UUID.fromString(chac)

    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        val written = writeFrames(device, pkgs.map { Conversion.strHexToBytes(it) }, service, chacUuid,
            timeout?.takeIf { it > 0 }?.toLong() ?: BLE_WRITE_TIMEOUT)
        if (written) ok(sn) else fail(sn)
    }
}
