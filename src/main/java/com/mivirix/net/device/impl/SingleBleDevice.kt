/*
 * Models one BLE device that drives its own online state and configuration handshake from the BLE
 * library callbacks. A scan result fills in the ids and starts a connection. Service discovery,
 * onReady, onCreate and refresh then send the command-0, verify and attribute-1 query sequence
 * through NetApi.bleSender while isConfigSuccess is false. Notified fragments are reassembled by
 * one shared parser and handed to BleCmdResultBuildParser. The replies come back through the
 * listener registered in onCreate, which sets isConfigSuccess and checkOpen. By default every
 * write to isOnline goes through setCheckOnlineStatus into setCheckOnline, which notifies
 * observers only when the value changes.
 */
package com.mivirix.net.device.impl

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler

import cn.com.heaton.blelibrary.ble.callback.BleReadRssiCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.BleWrapperCallback2
import com.mivirix.net.lan.ble.setDeviceId
import com.mivirix.net.lan.ble.setEnableNotify
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.ble.message.BleRetryMessage
import com.mivirix.net.lan.ble.parser.BleAssemblyPkgParser
import com.mivirix.net.lan.ble.parser.BleCmdResultBuildParser
import com.mivirix.net.lan.ble.parser.BlePackageOrderConfusionExecption
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.parser.CRC8VerifyException
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BlePackage
import com.mivirix.net.utils.KeyUtils

import java.util.Locale

/**
 *单节点蓝牙设备基类
 */
open class SingleBleDevice : Device(), BleWrapperCallback2 {

    /**
     * An explicitly set MAC address; while it is null, getMacAddress derives one from deviceId
     * instead.
     */
    private var macAddressField: String? = null
    override fun setMacAddress(macAddress: String?) {
        macAddressField = macAddress
    }
    override fun getMacAddress(): String? {
            // A derived address is cached. A null result, such as for a deviceId shorter than 12
            // characters, is computed again on the next read.
            if (macAddressField == null) {
                macAddressField = getMacAddressByDeviceId()
            }
            return macAddressField
        }

    /**
     * Set to the current time plus 90 seconds when the verify reply carries result code 2, just
     * before the device is disconnected.
     */
    var connectTimeTag: Long = 0

    override fun getDeviceNetType(): DeviceNetType = DeviceNetType.BLE

    var bleDevice: BleDevice? = null
        get() {
            // Looked up through BleHelper by MAC on every read and tagged with this deviceId, so
            // callers always get the library's current object, or null when no MAC is known.
            val mac = macAddress
            if (mac.isNullOrEmpty()) {
                return null
            }
            val bd = BleHelper.getBleDevice(mac)
            if (bd != null) {
                bd.setDeviceId(deviceId)
            }
            return bd
        }

    /**
     * Becomes true only after a command 0x01 reply with result 0. While it is false, the delayed
     * checks in onServicesDiscovered and onCreate, and refresh, resend the whole updateDeviceData
     * sequence.
     */
    var isConfigSuccess = false
    open var bleIsEnable = true

    // 广播包解析结果
    private var scanPkgParser: BleScanPkgParser? = null

    var isNotifySuccess = false
        internal set

    /**
     * Counts notify failures since the last success; onNotifySuccess resets it to 0.
     */
    var notifyFailCount = 0

    var isDiscoveryService = false

    /**
     * Created on first use and only used for the delayed offline check after a disconnect, so
     * clearing its queue cancels just that check.
     */
    private val onlineStatusHandle: Handler by lazy { BgHandler.newHandler }

    /**
     * One instance per device keeps partial fragments between onChanged calls until a full package
     * has arrived.
     */
    private val bleAssemblyPkgParser: BleAssemblyPkgParser by lazy { BleAssemblyPkgParser() }

    /**
     * The code here only writes 1 (online) or 0 (offline). Each write is forwarded so that
     * observers can learn of the change.
     */
    var isOnline = 0
        set(value) {
            field = value
            setCheckOnlineStatus(value)
        }

    open protected fun setCheckOnlineStatus(status: Int) {
        // The checkOnline assignment resolves to the overridden setCheckOnline below, which
        // compares against the stored field.
        checkOnline = status
    }

    override fun getRssi(rssiCallback: (rssi: Int) -> Unit) {
        // rssiCallback runs only on a successful read. An exception from readRssi is printed, and
        // the caller gets no callback.
        try {
            BleHelper.ble.readRssi(bleDevice, object : BleReadRssiCallback<BleDevice>() {
                override fun onReadRssiSuccess(device: BleDevice?, rssi: Int) {
                    super.onReadRssiSuccess(device, rssi)
                    this@SingleBleDevice.rssi = rssi
                    rssiCallback(rssi)
                }
            });
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 读取时返回当前在线状态, 设置变化时通知观察者
    private var checkOnlineField: Int = 0
    /**
     * A read returns isOnline rather than checkOnlineField; that field exists only to detect
     * changes.
     */
    override fun getCheckOnline(): Int = isOnline
    override fun setCheckOnline(value: Int) {
            // Writing 1 twice in a row posts one notification, because the second write matches
            // the stored value.
            if (value != checkOnlineField) {
                checkOnlineField = value
                onlineHandler.post {
                    onlineObverse.notifyObservers(deviceId)
                }
            }
        }

    override fun onNotifySuccess(device: BleDevice?) {
        super<BleWrapperCallback2>.onNotifySuccess(device)
        isOnline = 1
        notifyFailCount = 0
        isNotifySuccess = true
    }

    override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {
        super<BleWrapperCallback2>.onNotifyFailed(device, failedCode)
        // Re-enabling is tried after failures one to five; the sixth consecutive failure stops the
        // retries, and later failures only raise the count.
        notifyFailCount++
        if (notifyFailCount < 6) {
            BleHelper.enableNotify(device, true)
        }
        isNotifySuccess = false
    }

    override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
        super<BleWrapperCallback2>.onConnectFailed(device, errorCode)
        isOnline = 0
    }

    override fun onConnectionChanged(device: BleDevice?) {
        super<BleWrapperCallback2>.onConnectionChanged(device)
        if (device?.isConnected() == true) {
            isOnline = 1
            // A reconnect cancels any pending offline check from an earlier disconnect.
            onlineStatusHandle.removeCallbacksAndMessages(null)
        } else {
            isOnChanged = false
            onlineStatusHandle.removeCallbacksAndMessages(null)
            // Going offline is delayed by 2 seconds. A disconnect followed by a reconnect within
            // that window leaves isOnline at 1, because the delayed block checks the connection
            // again before writing 0.
            onlineStatusHandle.postDelayed({
                if (device?.isConnected() != true) {
                    isOnline = 0
                }
            }, 2000)
        }
    }

    private var isOnChanged = false
    override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
        super<BleWrapperCallback2>.onServicesDiscovered(device, gatt)
        // Only a device that exposes BleConstant.UUID_SERVICE is treated as online here.
        if (gatt != null && gatt.getService(BleConstant.UUID_SERVICE) != null) {
            isOnline = 1
            isDiscoveryService = true
            bleDevice = device
            // After 3 seconds the online notification is handled, and the configuration sequence
            // is resent if no successful verify reply has arrived yet.
            BgHandler.handler.postDelayed({
                handOnlineNotify()
                if (!isConfigSuccess) {
                    updateDeviceData()
                }
            }, 3000)
        }
    }

    override fun onDescWriteSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
        super<BleWrapperCallback2>.onDescWriteSuccess(device, descriptor)
    }

    override fun onReady(device: BleDevice?) {
        super<BleWrapperCallback2>.onReady(device)
        // Once the library reports the device ready, the full query and verify sequence is sent.
        updateDeviceData()
    }

    /**
     * Queues three packages in order: the command-0 info query with a timestamp, the verify
     * command built from token and deviceKey as a retry message, and the attribute-1 query. Their
     * trailing numbers 0, 1 and 3 are passed through as given. deviceKey must be non-null here, or
     * the second step throws before it is queued.
     */
    protected open fun updateDeviceData() {
        // 直接锁死指令
        var cmd = reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd0()).apply {
            NetApi.bleSender?.sendMessage(BleLockMessage(this, bleDevice, 0))
        }
        cmd = reqCmdToBlePkg(getBleToDeviceSendConfigNetInfoCmd1Verify(token, deviceKey!!)).apply {
            NetApi.bleSender?.sendMessage(BleRetryMessage(this, bleDevice, 1))
        }
        cmd = reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[1]}")).apply {
            NetApi.bleSender?.sendMessage(BleLockMessage(this, bleDevice, 3))
        }
    }

    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super<BleWrapperCallback2>.onChanged(device, characteristic)
        // Arriving data shows that notifications work, so the notify and online flags are set even
        // if no earlier success callback came.
        isNotifySuccess = true
        isOnline = 1
        isOnChanged = true
        characteristic?.value?.let {
            try {
                bleAssemblyPkgParser.run {
                    // Each notification is hex-encoded and added as a fragment. hasNext returning
                    // false marks a complete package, which is then dispatched with bleDevice.
                    if (!hasNext(BlePackage.respDataToPkg(Conversion.bytes2StrHex(it)))) {
                        getData().let {
                            // 根据设备指令数据解析自建指令结果包
                            BleCmdResultBuildParser.parseAndDispatcher(bleDevice, it)
                        }
                        // Resetting after dispatch makes the next notification start a new package
                        // instead of being appended to the finished one.
                        destory()
                    }
                }
            } catch (e: CRC8VerifyException) {
                // For a CRC failure, out-of-order fragments or any other error, the partial
                // assembly is thrown away, so one bad fragment cannot corrupt later packages.
                e.printStackTrace()
                // 销毁掉错误的解析
                bleAssemblyPkgParser.destory()
            } catch (execption: BlePackageOrderConfusionExecption) {
                execption.printStackTrace()
                // 销毁掉错误的解析
                bleAssemblyPkgParser.destory()
            } catch (e: Exception) {
                e.printStackTrace()
                // 销毁掉错误的解析
                bleAssemblyPkgParser.destory()
            }
        }
    }

    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        super<BleWrapperCallback2>.onLeScan(device, rssi, scanRecord)
        // The advertisement is parsed on each scan. deviceId and produceId are only filled when
        // still empty, so ids already set are never overwritten by scan data.
        bleDevice = device
        this.rssi = rssi
        scanPkgParser = BleScanPkgParser.parse(scanRecord)?.apply {
            deviceMacByAndroid = "${device?.bleAddress}"
        }
        if (deviceId.isNullOrEmpty()) {
            deviceId = scanPkgParser?.deviceId
        }
        if (produceId.isNullOrEmpty()) {
            produceId = scanPkgParser?.productId
        }
        // The user's BLE device in range is connected (a Wi-Fi+BLE one by its own rules, connectWifiBle); each
        // advertisement heard while a connection is being made leaves that attempt alone
        if (deviceNetType == DeviceNetType.BLE && BleHelper.getBleDevice(macAddress)?.isConnecting != true) BleHelper.connect(macAddress)
    }

    override fun bluetoothOff() {
        super<BleWrapperCallback2>.bluetoothOff()
        // Losing the adapter marks the device offline and not configured, so the full sequence
        // runs again after reconnecting. Any pending offline check is dropped.
        isOnline = 0
        isConfigSuccess = false
        onlineStatusHandle.removeCallbacksAndMessages(null)
    }

    override fun bluetoothOn() {
        super<BleWrapperCallback2>.bluetoothOn()
    }

    // 指令0: 查询设备信息, 携带秒级时间戳
    fun getBleToDeviceSearchDeviceInfoCmd0(): String {
        // Command 0 is "0004" followed by 8 hex digits of the current Unix time in seconds, passed
        // to adjustWidthBaseStr with width 34.
        val str = Conversion.adjustWidthBaseStr("0004" + Conversion.intToHexStrLit((System.currentTimeMillis() / 1000).toInt(), 8), 34)
        return str
    }

    open fun getBleToDeviceSendConfigNetInfoCmd1(openId: String, ssid: String = "", passwd: String = "", bssid: String = "", lat: Int = 0, lng: Int = 0,
                                                 deviceKey: String = this@SingleBleDevice.deviceKey
                                                         ?: KeyUtils.createDeviceKey(), domain: String? = null): String {
        //业务数据	无线模块相关参数	网络相关参数	IOT平台相关参数	扩展指令
        var cmd1 = StringBuilder()
        // The module byte is 0xA3 when a domain will be appended and 0x99 otherwise.
        val moduleInfo = Conversion.intToHexStr(if (domain != null) 0xA3 else 0x99, 2)
        // The SSID field has width 64 hex characters (32 bytes). An empty SSID is replaced by a
        // fixed filler of the same width.
        val networkInfo = if (ssid.isEmpty()) {
            "0202020202020202020202020202020202020202020202020202020202020202"
        } else {
            // The password is hex-encoded from its default UTF-8 bytes and passed to
            // adjustWidthBaseStr with width 128 (64 bytes).
            Conversion.adjustWidthBaseStr(Conversion.bytes2StrHex(ssid.toByteArray()), 32 * 2)
        } + Conversion.adjustWidthBaseStr(Conversion.bytes2StrHex(passwd.toByteArray()), 64 * 2) +
                (if (bssid.replace(":", "") == "") {
                    "000000000000"
                } else {
                    // A BSSID such as "AA:BB:CC:DD:EE:FF" goes in with its colons removed as 12
                    // hex characters. An empty BSSID becomes six zero bytes.
                    bssid.replace(":", "")
                })
        // The IoT part holds deviceKey at width 20 (10 bytes) and openId at width 66 (33 bytes),
        // followed by lat and lng as 8 hex digits each.
        val iotInfo = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(deviceKey), 10 * 2) +
                Conversion.adjustWidthBaseStr(Conversion.strToStrHex(openId), 33 * 2) +
                Conversion.intToHexStrLit(lat, 8)/*lat*/ + Conversion.intToHexStrLit(lng, 8)/*lng*/
        cmd1.append("01")
        cmd1.append(moduleInfo)
        cmd1.append(networkInfo)
        cmd1.append(iotInfo)
        // The optional domain adds width 20 (10 bytes). Without a domain, the command is
        // 2+2+64+128+12+20+66+8+8 = 310 hex characters, or 155 bytes.
        val domainInfo = domain?.let { Conversion.adjustWidthBaseStr(Conversion.strToStrHex(it), 10 * 2) } ?: ""
        cmd1.append(domainInfo)
        return cmd1.toString()
    }

    // 验机指令, SSID 位置用固定占位填充
    open fun getBleToDeviceSendConfigNetInfoCmd1Verify(openId: String, passwd: String = "", bssid: String = "", lat: Int = 0, lng: Int = 0,
                                                       deviceKey: String = this@SingleBleDevice.deviceKey
                                                               ?: KeyUtils.createDeviceKey(), domain: String? = null): String {
        //业务数据	无线模块相关参数	网络相关参数	IOT平台相关参数	扩展指令
        var cmd1 = StringBuilder()
        val moduleInfo = Conversion.intToHexStr(if (domain != null) 0xA3 else 0x99, 2)
        // The layout is the same as command 1, except that no SSID parameter is taken.
        // updateDeviceData passes token as openId.
        val networkInfo = "0101010101010101010101010101010101010101010101010101010101010101" +
                Conversion.adjustWidthBaseStr(Conversion.bytes2StrHex(passwd.toByteArray()), 64 * 2) +
                (if (bssid.replace(":", "") == "") {
                    "000000000000"
                } else {
                    bssid.replace(":", "")
                })
        val iotInfo = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(deviceKey), 10 * 2) +
                Conversion.adjustWidthBaseStr(Conversion.strToStrHex(openId), 33 * 2) +
                Conversion.intToHexStrLit(lat, 8)/*lat*/ + Conversion.intToHexStrLit(lng, 8)/*lng*/
        cmd1.append("01")
        cmd1.append(moduleInfo)
        cmd1.append(networkInfo)
        cmd1.append(iotInfo)
        val domainInfo = domain?.let { Conversion.adjustWidthBaseStr(Conversion.strToStrHex(it), 10 * 2) } ?: ""
        cmd1.append(domainInfo)
        return cmd1.toString()
    }

    override fun onCreate() {
        super.onCreate()
        // The listener is bound to this lifecycle and this deviceId, and any reply marks the
        // device online. deviceId must be non-null here.
        NetApi.addBleCmdResultListener(lifecycle, deviceId!!) { cmd, bleCmdResult, device ->
            (device as SingleBleDevice).isOnline = 1
            // 属性上报更新
            if (BleConstant.CMD_FILTER_DEVICE_INFO.contains(cmd)) {
                (bleCmdResult as BleCmd2Or3Or10Result).propertys?.get("1")?.let { cl ->
                    if (cl is Int) {
                        device.checkOpen = cl
                    }
                }
            }
            // 验机指令处理
            else if (cmd == 0x01) {
                // Result 0 means the verify command was accepted. Result 2 additionally stamps
                // connectTimeTag 90 seconds ahead and disconnects this instance's MAC. Any other
                // value only clears isConfigSuccess.
                bleCmdResult.res.let {
                    if (it == 0) {
                        device.isConfigSuccess = true
                    } else {
                        device.isConfigSuccess = false
                        if (it == 2) {
                            connectTimeTag = System.currentTimeMillis() + 90000
                            BleHelper.ble.disconnect(BleHelper.getBleDevice(macAddress))
                        }
                    }
                }
            }
        }
        // An already connected device gets the sequence at once; a device that is not connected
        // waits for the connection callbacks.
        val bd = BleHelper.getBleDevice(macAddress)
        if (bd?.isConnected() == true) {
            updateDeviceData()
        }
        // Checked again after 4 seconds, so a verify reply that never arrives triggers one more
        // full send.
        BgHandler.handler.postDelayed({
            if (!isConfigSuccess) {
                updateDeviceData()
            }
        }, 4000)
    }

    override fun onDestory() {
        super.onDestory()
        // Pending connect events are cleared first, so no reconnect races the disconnect that
        // follows 1.5 seconds later.
        BleHelper.clearConnectEvent(macAddress)
        BgHandler.handler.postDelayed({
            BleHelper.ble.disconnect(bleDevice)
        }, 1500)
    }

    override fun sendMessage(data: String, sn: String) {
        super.sendMessage(data, sn)
        // Raw command hex from callers is wrapped by reqCmdToBlePkg and queued without a trailing
        // number.
        NetApi.bleSender?.sendMessage(BleLockMessage(reqCmdToBlePkg(data), bleDevice))
    }

    // 恢复出厂设置
    fun getBleToDeviceRestoreFactoryCmd4(): String {
        return "040101"
    }

    fun getBleToDeviceOTAUpgradeCmd5(bytes: ByteArray, maxSendSize: Int = 252 - 1): List<String> {
        val pkgCount = bytes.size / maxSendSize + (if (bytes.size % maxSendSize > 0) 1 else 0)
        val addonTail = bytes.size % maxSendSize
        val ls = ArrayList<String>(pkgCount)
        for (i in 0 until pkgCount - 1) {
            if (i == pkgCount - 2) {
                // 最后到达
            } else {
                try {
                    ls += getCmd5(bytes.copyOfRange(i * maxSendSize, i * maxSendSize + maxSendSize))
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                    break
                }
            }
        }
        return ls
    }

    private fun getCmd5(subBytes: ByteArray): String {
        return ""
    }

    fun getBleKeepHeartCmd8(sn: Int = (System.currentTimeMillis() / 1000).toInt()): String {
        // Command 8 is "0804" plus 8 hex digits of sn, which defaults to the current Unix time in
        // seconds.
        return "0804" + Conversion.intToHexStrLit(sn, 8)
    }

    // 按数值大小返回所需的字节数
    private fun getIntByteSize(value: Int): Int {
        // For example, 200 needs 1 byte, 300 needs 2 and 70000 needs 3; any other value up to the
        // Int maximum needs 4.
        if (value <= 255) return 1
        if (value <= 65535) return 2
        if (value <= 16777215) return 3
        return if (value <= 0xFFFFFFFFL) 4
        else 0
    }

    // 设置设备属性
    fun getBleToDeviceSetDevicePropertyCmd3(msg: String): String {
        val cmdBuilder = StringBuilder()
        try {
            // Only the "data" member is read; its string is parsed again into a map of property id
            // to value.
            val reqCmd = JSON.parse(JSON.parseObject(msg).getString("data")) as Map<String, Any>
            reqCmd.entries.forEach { entry ->
                val key = entry.key.toInt()
                // Each pair gives the value length in bytes and the key byte followed by the value
                // hex. Integers use the smallest width, a protocol-"01" string is taken as
                // ready-made hex (two characters per byte), other strings are encoded as UTF-8,
                // and every array element is one byte.
                val (addonTail, dataTail) = when (entry.value) {
                    is Int -> {
                        // 属性值在0-255区间内用一个字节
                        val byteSize = getIntByteSize(entry.value as Int)
                        val valStr = Conversion.intToHexStrLit(entry.value as Int, byteSize * 2)
                        Pair(byteSize, Conversion.intToHexStr(key, 2) + valStr)
                    }
                    is String -> {
                        // 01协议直接拼接十六进制字符串, 其他协议按UTF-8转十六进制
                        if (deviceProtocol == "01") {
                            val valStr = entry.value as String
                            Pair(valStr.length / 2, Conversion.intToHexStr(key, 2)/*msg key进制转换*/ + valStr)
                        } else {
                            val bytes = (entry.value as String).toByteArray()
                            val valStr = Conversion.bytes2StrHex(bytes)
                            Pair(bytes.size, Conversion.intToHexStr(key, 2)/*msg key进制转换*/ + valStr)
                        }
                    }
                    is JSONArray -> {
                        val array = entry.value as JSONArray
                        var result = Conversion.intToHexStr(key, 2)
                        for (i in 0 until array.size)
                            result += Conversion.intToHexStr(array[i] as Int, 2)
                        Pair(array.size, result)
                    }
                    else -> {
                        Pair(0, "")
                    }
                }
                // Each property becomes its own "03" record, whose length counts the key byte plus
                // the value bytes. For {"1":255} that is "03", then 2 as two hex digits, then key
                // 01 and one value byte.
                cmdBuilder.append("03" + Conversion.intToHexStr(addonTail + 1, 2) + dataTail)
            }
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return cmdBuilder.toString()
    }

    // 获取指令2
    fun getBleToDeviceSearchDeviceInfoCmd2(msg: String): String {
        val cmdBuilder = StringBuilder()
        try {
            val reqCmd = JSON.parseObject(msg).getJSONArray("attr")
            cmdBuilder.append("02")
            // {"attr":[1]} gives "02", then count 1 and attribute 1, each as two hex digits. A
            // non-integer element stops the loop through the caught ClassCastException.
            cmdBuilder.append(Conversion.intToHexStr(reqCmd.size, 2))
            for (attr in reqCmd) {
                cmdBuilder.append(Conversion.intToHexStr(attr as Int, 2))
            }
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return cmdBuilder.toString()
    }

    override fun letDeviceOff() {
        // Sets property 1 to 0 here and to 255 in letDeviceOn. The "attr" member is not read by
        // command 3.
        NetApi.bleSender?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":0},\"attr\":[1]}")), bleDevice))
    }

    override fun letDeviceOn() {
        NetApi.bleSender?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":255},\"attr\":[1]}")), bleDevice))
    }

    override fun unbind() {
        super.unbind()
        // Command 4 ("040101") is queued with the number 4 and a completion block that disconnects
        // the device.
        NetApi.bleSender?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceRestoreFactoryCmd4()), bleDevice, 4) {
            BleHelper.ble.disconnect(bleDevice)
        })
    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {
    }

    override fun refresh() {
        // Pending main-handler work is dropped, and the notify flag is cleared before querying
        // again.
        mainHandler.removeCallbacksAndMessages(null)
        bleDevice?.let {
            it.setEnableNotify(false)
        }
        if (bleDevice?.isConnected() == true) {
            // An unconfigured connected device repeats the whole handshake; a configured one only
            // queries attribute 1. A device that is not connected is asked to connect.
            if (!isConfigSuccess) {
                updateDeviceData()
            } else {
                // 直接锁死指令
                NetApi.bleSender?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[1]}")), bleDevice, 3))
            }
        } else {
            BleHelper.connect(macAddress)
        }
    }

    private fun getMacAddressByDeviceId(): String? {
        // Without at least 12 characters there is no address to derive.
        if (deviceId == null) {
            return null
        }
        if (deviceId!!.length < 12) {
            return null
        }
        val builder = StringBuilder()
        // The last 12 characters are read as pairs from the end backwards, so the byte order is
        // reversed. For example, an id ending in "0a1b2c3d4e5f" gives "5F:4E:3D:2C:1B:0A" after
        // the trailing colon is removed and the text is uppercased.
        for (i in deviceId!!.length - 1 downTo deviceId!!.length - 12 step 2) {
            builder.append(deviceId!![i - 1].toString() + deviceId!![i].toString() + ":")
        }
        return builder.toString()
            .removeSuffix(":")
            .uppercase(Locale.getDefault())
    }
}
