// Stand-in for a BLE device of this project's vendor protocol, heard through the stand-in Android-BLE
// library (cn.com.heaton.blelibrary.ble.Ble.Peripheral). It advertises the vendor scan record, takes
// 20-byte frames (reassembled and CRC8-checked by the project's own BleAssemblyPkgParser) and answers
// in frames built by BlePackage: cmd 0 info, 1 bind / verify key, 2 query, 3 set, 4 factory reset,
// 8 heartbeat, and after a cmd 1 carrying a network, cmd 12 with configStatus. Attribute 1 is the power
// switch: any non-zero value turns the device on and it reports 1; 0 turns it off.
package com.mivirix.stub.device

import cn.com.heaton.blelibrary.ble.Ble
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.parser.BleAssemblyPkgParser
import com.mivirix.net.lan.ble.pojo.BlePackage
import java.util.UUID

class StandInBleDevice(
    /** 10 bytes as hex; the MAC address is its last 6 bytes reversed. */
    val deviceId: String,
    /** 6 ASCII characters. */
    val productId: String,
    private val name: String = "CL",
    private val rssi: Int = -50,
    /** Major, minor, patch of the firmware and of the SDK. */
    private val firmware: IntArray = intArrayOf(1, 2, 3),
    private val sdk: IntArray = intArrayOf(1, 0, 0),
    /** The net type code it advertises: "02" BLE, "03" Wi-Fi and BLE. */
    private val netType: String = "02",
) : Ble.Peripheral {
    /** Attribute id -> value; 1 is the power (0 off, 1 on). */
    val attributes = linkedMapOf(1 to 0, 4 to 100)
    @Volatile var deviceKey: String? = null
    /** What cmd 12 reports after a configuration: not one of the app's failure codes. */
    @Volatile var configStatus = 1
    /** Every command received (hex), for tests. */
    val received = java.util.concurrent.CopyOnWriteArrayList<String>()
    @Volatile var connected = false
        private set
    /** Called with the key and the openId (token) of a configuration that names a network. */
    @Volatile var onConfigured: ((key: String, openId: String) -> Unit)? = null
    /** Bytes written outside the vendor characteristic (a JieLi OTA image). */
    @Volatile var otaBytes = 0

    private val parser = BleAssemblyPkgParser()
    private val mac: String = (0 until 6).map { deviceId.substring(deviceId.length - 2 - it * 2, deviceId.length - it * 2) }
        .joinToString(":").uppercase()

    override fun getAddress() = mac
    override fun getName() = name
    override fun getRssi() = rssi

    /** Advertising (25 bytes, padded to 31) then the scan response. */
    override fun getScanRecord(): ByteArray {
        val pidHex = Conversion.strToStrHex(productId)
        val adv = "020106" + "15FF" + "D0070000" + "0000" + "01" + netType + pidHex + deviceId.substring(deviceId.length - 12)
        val rsp = "0309" + Conversion.strToStrHex(name.padEnd(2).take(2)) + "0CFF" + (if (deviceKey != null) "01" else "00") + deviceId
        return Conversion.strHexToBytes(adv + "000000000000" + rsp)
    }

    override fun onConnectionChanged(connected: Boolean) {
        this.connected = connected
        parser.destory()
    }

    override fun onWrite(characteristic: UUID, value: ByteArray): List<ByteArray> {
        if (characteristic != BleConstant.UUID_WRITE) return emptyList<ByteArray>().also { otaBytes += value.size }
        val command = try {
            val pkg = BlePackage.respDataToPkg(Conversion.bytes2StrHex(value))
            if (parser.hasNext(pkg)) return emptyList()
            parser.getData()
        } catch (e: Exception) {
            parser.destory()
            return emptyList()
        }
        received += command
        return answer(command).flatMap { BlePackage.reqCmdToPkg(it).map { p -> p.toHexCmdToBytes() } }
    }

    private fun hex(v: Int, bytes: Int) = Conversion.intToHexStr(v, bytes * 2)
    private fun version(v: IntArray) = hex(v[2], 1) + hex(v[1], 1) + hex(v[0], 1) + "00"
    private fun result(cmd: Int, res: Int) = hex(cmd, 1) + "01" + hex(res, 1)

    /** Items cmd|n+1|key|value (little-endian), one per attribute. */
    private fun items(cmd: Int, ids: Collection<Int>) = ids.filter { attributes.containsKey(it) }.joinToString("") {
        val v = attributes[it]!!
        val n = if (v <= 0xFF) 1 else if (v <= 0xFFFF) 2 else 4
        hex(cmd, 1) + hex(n + 1, 1) + hex(it, 1) + Conversion.intToHexStrLit(v, n * 2)
    }

    private fun answer(command: String): List<String> {
        val bytes = Conversion.strHexToBytes(command).map { it.toInt() and 0xFF }
        return when (bytes[0]) {
            0 -> {
                val body = "00" + deviceId + "00" + version(firmware) + version(sdk) + "000000000001" + Conversion.strToStrHex(productId)
                listOf("00" + hex(body.length / 2, 1) + body)
            }
            1 -> {
                // 01|module|SSID 32|password 64|BSSID 6|key 10|...: SSID all 0x01 only verifies the key.
                val ssid = command.substring(4, 68)
                val key = Conversion.strHexToStr(command.substring(4 + 64 + 128 + 12, 4 + 64 + 128 + 12 + 20)).trimEnd('\u0000')
                if (ssid == "01".repeat(32)) {
                    listOf(result(1, if (deviceKey == null || deviceKey == key) 0 else 1))
                } else {
                    deviceKey = key
                    val openId = Conversion.strHexToStr(command.substring(4 + 64 + 128 + 12 + 20, 4 + 64 + 128 + 12 + 20 + 66)).trimEnd('\u0000')
                    onConfigured?.invoke(key, openId)
                    listOf(result(1, 0), "0C01" + hex(configStatus, 1))
                }
            }
            2 -> {
                val ids = bytes.drop(2).take(bytes[1])
                listOf(items(2, if (ids.contains(0)) attributes.keys else ids))
            }
            3 -> {
                var i = 0
                val set = mutableListOf<Int>()
                while (i + 2 < bytes.size && bytes[i] == 3 && bytes[i + 1] > 0) {
                    val n = bytes[i + 1] - 1
                    val key = bytes[i + 2]
                    attributes[key] = Conversion.litStrHexToInt(command.substring((i + 3) * 2, (i + 3 + n) * 2)).let { if (key == 1 && it != 0) 1 else it }
                    set += key
                    i += 2 + bytes[i + 1]
                }
                listOf(items(3, set))
            }
            4 -> {
                deviceKey = null
                listOf(result(4, 0))
            }
            8 -> listOf(command.take(12))
            else -> emptyList()
        }
    }
}
