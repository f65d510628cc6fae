/*
 * Reads hex strings received from a BLE device and turns each one into a typed result. It takes
 * the command from the first byte and sends the string to a parser for that command. Each parser
 * cuts fixed character ranges out of the string, fills a result object, and passes it to
 * BleCmdResultListenerManage.onResult along with the device and the command. parseAndDispatcher
 * catches any exception from a short or malformed string, so that reply produces no callback.
 */
package com.mivirix.net.lan.ble.parser

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.setDeviceId
import com.mivirix.net.lan.ble.pojo.BleCmd0Result
import com.mivirix.net.lan.ble.pojo.BleCmd12Result
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BleCmd8KeepHeartResult
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.net.lan.ble.status.BleCmdResultListenerManage

/**
 * <p> ClassName:包名.BleCmdResultBuildParser.kt
 * <p> Description: 蓝牙指令结果解析器
 */
object BleCmdResultBuildParser {

    /***
     * 解析指令
     */
    fun parseAndDispatcher(device: BleDevice?
                           , bleData: String
                           , deviceProtocol :String = "01"){
        try {
            // The first two hex characters are the command: "0A" becomes "A" and then 10, and "00"
            // becomes 0.
            val cmd = bleData.substring(0,2).removePrefix("0").toInt(16)

            // Branches are tested in order. A command listed in CMD_FILTER_COMMON is handled there
            // even if a later branch would also match it.
            when{
                BleConstant.CMD_FILTER_COMMON.contains(cmd) -> {
                    // 解析通用指令返回结果
                    parseCommonCmdResult(device, cmd, bleData)
                }
                cmd == 8 -> {
                    // 解析心跳包
                    parseCmd8HeartPkgResult(device, cmd, bleData)
                }
                BleConstant.CMD_FILTER_DEVICE_INFO.contains(cmd) -> {
                    parseCmd2Or3Or10SearchDeviceProperty(device, cmd, bleData,deviceProtocol)
                }
                cmd == 0x0 -> {
                    parseCmd0SerachDeviceInfo(device, cmd, bleData)
                }
                cmd == 12 -> {
                    parseCmd12ConfigNetStatus(device, cmd, bleData)
                }
                else ->{
                }
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun parseCmd12ConfigNetStatus(device: BleDevice?, cmd: Int, bleData: String) {
        val cmdResult = BleCmd12Result().apply {
            this.cmd = cmd
            // The status is the third byte (characters 4 to 6). The whole raw string is kept in
            // data.
            this.status = bleData.substring(4,6).removePrefix("0").toInt(16)
            this.data = bleData
        }

        BleCmdResultListenerManage.onResult(device, cmd,cmdResult)
    }

    /***
     * 内部方法-公用方法-解析通用指令返回值
     * @param device 设备
     * @param cmd 指令
     * @param bleData 数据
     */
    private fun parseCommonCmdResult(device: BleDevice?, cmd: Int, bleData: String) {
        val cmdResult = BleCmdResult().apply {
            this.cmd = cmd
            // The length is the second byte and the result code is the third, so the reply needs
            // at least six characters.
            this.len = bleData.substring(2,4).removePrefix("0").toInt(16)
            this.res = bleData.substring(4,6).removePrefix("0").toInt(16)
        }
        BleCmdResultListenerManage.onResult(device, cmd,cmdResult)
    }

    /***
     * 内部方法-解析Cmd8 心跳包
     * @param device 设备
     * @param cmd 指令
     * @param bleData 数据
     */
    private fun parseCmd8HeartPkgResult(device: BleDevice?, cmd: Int, bleData: String) {
        val cmdResult = BleCmd8KeepHeartResult().apply {
            this.data = bleData
        }

        BleCmdResultListenerManage.onResult(device, cmd,cmdResult)
    }

    /***
     * 内部方法-解析cmd 2或者3或者10 指令数据,然后封装成对应的结果回调
     * @param device 设备
     * @param cmd 指令
     * @param bleData 数据
     * @param deviceProtocol
     *
     */
    fun parseCmd2Or3Or10SearchDeviceProperty(device: BleDevice?
                                              , cmd: Int,
                                              bleData: String,
                                              deviceProtocol: String
    ) {

        // Properties are decoded before cmd is set. A decode failure therefore throws out of this
        // method, and onResult is never called.
        val cmdResult = BleCmd2Or3Or10Result().apply {
            this.propertys = getCmd2_3_10Result(bleData, deviceProtocol)
            this.cmd = cmd
        }

        BleCmdResultListenerManage.onResult(device, cmd,cmdResult)
    }

    /***
     * 内部方法-cmd0 搜索设备获取信息
     * @param device 设备
     * @param cmd 指令
     * @param bleData 数据
     *
     */
    private  fun parseCmd0SerachDeviceInfo(device: BleDevice?, cmd: Int, bleData: String) {
        // The layout is fixed: the device id is 10 bytes at characters 6 to 26, followed by three
        // version fields and a 6-byte product id ending at character 68. A shorter string throws
        // here and is dropped by parseAndDispatcher.
        val len = bleData.substring(2,4).removePrefix("0").toInt(16)
        val res = bleData.substring(4,6).removePrefix("0").toInt(16)
        val deviceId = bleData.substring(6,26)

        // The id is lowercased both on the device and in the result, so the DeviceManage lookup
        // below uses the same form.
        device?.setDeviceId(deviceId.toLowerCase())
        bleData.substring(26,28)
        val sdkVesion = bleData.substring(28,36)
        val softVersion = bleData.substring(36,44)
        val hardVersion = bleData.substring(44, 56)
        val productId = bleData.substring(56, 68)

        val cmd0Result = BleCmd0Result().apply {
            this.cmd = cmd
            this.len = len
            this.res = res
            // The 6-byte slice at characters 44 to 56 goes into devMac, while the two 4-byte
            // slices feed the version fields through conversion.
            this.devMac = hardVersion
            this.productId = Conversion.strHexToStr(productId)
            this.hardwareVersion = conversion(softVersion)
            this.softwareVersion = conversion(sdkVesion)
            this.deviceId = deviceId.toLowerCase()
        }

        // 同步设备的固件版本
        val gwDevice = DeviceManage.findDeviceById(cmd0Result.deviceId)
        // The known device is updated before listeners are notified, so listeners see the new
        // firmware version.
        gwDevice?.firmwareVersion = cmd0Result.softwareVersion

        BleCmdResultListenerManage.onResult(device, cmd,cmd0Result)
    }

    /***
     * 版本转换"{major}.{minor}.{corrigendum}",版本字节按低位在前排列
     * @param hexSv 版本字符串
     */
    private fun conversion(hexSv: String): String {
        // Only the first three bytes are read, lowest first: "0A0B0C00" gives corrigendum 10,
        // minor 11, major 12, which becomes "12.11.10".
        val corrigendum = hexSv.substring(0,2).removePrefix("0")
            .ifBlank { "0" }.toInt(16).toString()
        val minor = hexSv.substring(2,4).removePrefix("0")
            .ifBlank { "0" }.toInt(16).toString()
        val major = hexSv.substring(4,6).removePrefix("0")
            .ifBlank { "0" }.toInt(16).toString()

        return "${major}.${minor}.${corrigendum}"
    }

    /***
     * cmd 2 or 3 or 10 获取属性方法
     * 每项: 2位前缀 + 2位长度 + 2位键 + (长度-1)字节的值
     * @param bleData  字符串数据
     * @param deviceProtocol
     */
    internal fun getCmd2_3_10Result(bleData: String,deviceProtocol: String) : MutableMap<String,Any> {
        val pre = mutableMapOf<String,Any>()
        var index = 0

        // Each item has a 1-byte prefix that is skipped, a 1-byte length, a 1-byte key, and a
        // value of length minus one bytes. The length therefore includes the key byte.
        while (index < bleData.length) {
            val value:Any
            val len : Int
            val valueLenEndIdx : Int
            try {
                val prefixEndIndex = index.plus(2)
                bleData.substring(index,prefixEndIndex)

                valueLenEndIdx = prefixEndIndex.plus(2)
                len  = bleData.substring(prefixEndIndex,valueLenEndIdx)
                    .removePrefix("0")
                    .toInt(16)

                // A zero length, or a header that cannot be parsed, ends the loop. Any items
                // already decoded are kept.
                if (len == 0) break
            } catch (e: Exception) {
                e.printStackTrace()
                break
            }

            val keyEndIndex = valueLenEndIdx.plus(2)
            val key = Conversion.litStrHexToInt(bleData.substring(valueLenEndIdx,keyEndIndex)).toString()
            // For "01030512AB" the length is 3 and the key comes from "05". index moves 2 × 2
            // characters past the key, so the value is "12AB".
            index  = keyEndIndex.plus(len.minus(1).times(2))
            // This slice is outside the try. If the declared length runs past the end of the
            // string, an exception leaves the method; through parseAndDispatcher it is caught
            // there.
            val valueStr = bleData.substring(keyEndIndex,index)

            // Values of up to 4 bytes become an Int through litStrHexToInt. Longer values are
            // decoded to text unless the protocol is "01", in which case the raw hex is kept.
            value = if (valueStr.length <= 8) {
                Conversion.litStrHexToInt(valueStr)
            } else {
                if (deviceProtocol != "01") {
                    Conversion.strHexToBytes(valueStr).run {
                        String(this)
                    }
                }else {
                    valueStr
                }
            }
            // A key that appears again overwrites the earlier value.
            pre[key] = value
        }
        return pre
    }

}
