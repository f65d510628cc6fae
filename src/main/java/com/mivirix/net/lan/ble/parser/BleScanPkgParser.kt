/*
 * Splits a BLE advertisement hex dump into a broadcast part (first 50 hex chars) and a
 * scan-response part, then reads each device field from fixed character offsets on every access.
 * The companion parse functions build instances and reject text of 85 chars or fewer. copy
 * re-parses the joined parts and carries over the net type, scan time, device reference and MAC.
 */
package com.mivirix.net.lan.ble.parser

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.device.abs.DeviceNetType
import java.lang.ref.WeakReference

class BleScanPkgParser private constructor(hex:String) {

    @Transient
    var scanPkg: String
    @Transient
    var boardcastPkg: String
    @Transient
    var bleDevice: WeakReference<BleDevice> = WeakReference(null)

    init {
        boardcastPkg = hex.substring(0,50)
        // Only one leading run of twelve zeros is dropped, so scanPkg offsets below count from
        // after that run when it is present.
        scanPkg = hex.substring(50)
            .removePrefix("000000000000")

        scanPkg
    }

    //设备类型，一个字节
    val deviceNetType :DeviceNetType get() = netType?:DeviceNetType.switch(boardcastPkg.substring(24,26))?: DeviceNetType.BLE
    //设备名称
    val deviceName : String get() = Conversion.strHexToStr(scanPkg.substring(4,8))
    //产品ID
    val productId : String get() = Conversion.strHexToStr(boardcastPkg.substring(26,38))
    /**
     * @see [deviceMacByAndroid]
     */
    @Deprecated("用deviceMacByAndroid替代")
    private val deviceMacByBoardcast : String get() {
        val deviceMac = boardcastPkg.substring(38, 50)
        val mac = StringBuilder()
        (deviceMac.length-1 downTo 0 step 2).forEach{
            mac.append(deviceMac[it - 1])
            mac.append(deviceMac[it])
            mac.append(":")
        }
        return mac.toString().removeSuffix(":")
    }
    /**
     * 设备ID，为空时从scanPkg中读取
     */
    var deviceId : String = ""
        get() {
            // A stored value that is empty, blank or a single "0" is replaced from scanPkg chars
            // 14 to 34 and then cached.
            if (field.removePrefix("0").isBlank()){
                field = scanPkg.substring(14,34).lowercase()
            }
            return field
        }

    /**
     * 设备ble协议vsn
     */
    val deviceProtocol : String
        get() {
            return boardcastPkg.substring(22,24)
        }

    /**
     * Set only by copy, and when present it overrides the type read from the broadcast part.
     */
    private var netType: DeviceNetType? = null

    var deviceMacByAndroid : String = "00:00:00:00:00:00:00:00"
        internal set

    /**
     * 设备是否被绑定过
     * 01：已绑定
     */
    val isBind get() = scanPkg.substring(12,14) == "01"

    var scanTime: Long = System.currentTimeMillis()
        private set

    companion object{

        fun parse(bytes:ByteArray?): BleScanPkgParser?{
          val hex = Conversion.bytes2StrHex(bytes)
          return parse(hex)
        }

        fun parse(hexStr:String): BleScanPkgParser?{
            if (hexStr.length<=85){ //50+35
                return null
            }

            return  BleScanPkgParser(hexStr)
        }


    }

    fun copy(dNetType: DeviceNetType): BleScanPkgParser {
      // The !! throws if the joined text is 85 chars or fewer.
      return  parse(boardcastPkg + scanPkg)!!.also {
            it.netType=dNetType
            it.scanTime = this.scanTime
            it.bleDevice = this.bleDevice
            it.deviceMacByAndroid = deviceMacByAndroid
        }
    }
}
