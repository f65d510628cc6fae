/*
 * Extension functions and properties that attach app-level state and behaviour to the network
 * library's Device objects. Per-device flags (mini-program wrapper, share flag, Zigbee offline
 * sub-device flag, assigned type) live in file-private maps keyed by deviceId, so a device with a
 * null id reads defaults and ignores writes. Model data such as icons, dp ids, type code and the
 * gateway check comes from DeviceModelManage by produceId. The mpaas getter picks a wrapper from
 * the net type plus deviceType, which the getter derives from the concrete class. Send helpers
 * hand messages to NetApi's TCP or BLE senders, and string payloads go to both the server path and
 * the local path under one sn.
 */
package com.mivirix.app.lib.utils

import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.nebula.view.H5TitleView
import com.mivirix.app.AppParams
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.device.group.ZigbeeGroupDevice
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.mpaas.BleMpaas
import com.mivirix.app.lib.mpaas.BleThirdMpaas
import com.mivirix.app.lib.mpaas.G24Mpaas
import com.mivirix.app.lib.mpaas.WifiBleMpaas
import com.mivirix.app.lib.mpaas.WifiMpaas
import com.mivirix.app.lib.mpaas.ZigBeeMpaas
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.lib.mpaas.group.BleGroupMpaas
import com.mivirix.app.lib.mpaas.group.WifiGroupMpaas
import com.mivirix.app.lib.mpaas.group.ZigbeeGroupMpaas
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.cache.BleDeviceOfflinePo
import com.mivirix.app.lib.repository.getLocalDevices
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.G24Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.device.impl.ZigBeeDevice
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.message.abs.BaseBleMessage
import com.mivirix.net.lan.tcp.SnManage
import com.mivirix.net.lan.tcp.message.NetTcpMessage
import com.mivirix.net.lan.tcp.message.TcpMessageBuilder
import com.mivirix.net.lan.tcp.message.WifiTcpMessage

//设备关联小程序Map
private val bleDeviceMpaass: MutableMap<String, Mpaas?> by lazy { mutableMapOf() }

//设备关联分享状态
private val shareDeviceSign: MutableMap<String, Boolean> by lazy { mutableMapOf() }

//设备类型
private val deviceTypes: MutableMap<String, DeviceType> by lazy {mutableMapOf<String, DeviceType>()}
/**
 * Overwrites this id's entries with null/false rather than removing them; afterwards isShareDevice
 * and isZigBeeOfflineSubDevice read false, the same as for an unknown id.
 */
fun Device.clearAllAppLayerVar(){
    deviceId?.run {
        bleDeviceMpaass.put(this, null)
        shareDeviceSign.put(this, false)
        deviceIsPersistence.put(this,false)
    }
}

/**
 * The getter is renamed because its default JVM name would clash with the getMpaas function forms
 * at the end of this file. Each read builds a new wrapper and replaces the stored one, so two
 * reads return different instances; a null or empty deviceId yields null.
 */
val Device.mpaas : Mpaas?
    @JvmName("mpaasValue") get() {
        deviceId?.run id@{
            // A non-local return out of the inline run, so it exits the getter itself.
            if(this == "") return null
            // Only the write runs under the map's monitor; the value returned below is read after
            // the lock is released.
            synchronized(bleDeviceMpaass){
                bleDeviceMpaass.run {
                    bleDeviceMpaass.put(
                        this@id,
                        when(this@mpaas.deviceNetType){
                            DeviceNetType.G24 -> G24Mpaas(this@mpaas as G24Device)
                            // BLE case: COMMON gives BleMpaas, BLE_THIRD gives BleThirdMpaas, and
                            // any other type gives BleGroupMpaas. Because deviceType comes from
                            // the class, a BleGroupDevice yields BLE_GROUP and then BleGroupMpaas.
                            DeviceNetType.BLE -> if (this@mpaas.deviceType == DeviceType.COMMON) BleMpaas(this@mpaas as SingleBleDevice) else if(deviceType == DeviceType.BLE_THIRD) BleThirdMpaas(this@mpaas as BleThirdDevice) else BleGroupMpaas(this@mpaas as BleGroupDevice)
                            // WIFI_BLE case: COMMON gives WifiBleMpaas, ZIGBEE gives ZigBeeMpaas,
                            // and any other type gives WifiGroupMpaas.
                            DeviceNetType.WIFI_BLE -> if(this@mpaas.deviceType == DeviceType.COMMON) WifiBleMpaas(this@mpaas as WifiBleDevice) else if(deviceType==DeviceType.ZIGBEE) ZigBeeMpaas(this@mpaas as ZigBeeDevice) else WifiGroupMpaas(this@mpaas as WifiGroupDevice)
                            // WIFI case: COMMON gives WifiMpaas, ZIGBEE_GROUP gives
                            // ZigbeeGroupMpaas, and any other type gives WifiGroupMpaas.
                            DeviceNetType.WIFI -> if(this@mpaas.deviceType == DeviceType.COMMON) WifiMpaas(this@mpaas as SingleWifiDevice) else if(deviceType==DeviceType.ZIGBEE_GROUP) ZigbeeGroupMpaas(this@mpaas as ZigbeeGroupDevice) else WifiGroupMpaas(this@mpaas as WifiGroupDevice)
                            else ->{
                                // Stores null, so the getter returns null for this net type.
                                null
                            }
                        }
                    )
                }
            }
        }
        return deviceId?.run {
            bleDeviceMpaass[this]
        }
    }

/**
 * 打开小程序界面
 */
fun Device.openSceneMpass(customTitleView: H5TitleView, enableOpenCallback: () -> Unit = {}){
    // Does nothing when mpaas is null; the URL itself may be null when the model has none.
    mpaas?.open(sceneMpaasUrl, customTitleView = customTitleView, enableOpenCallback = enableOpenCallback)
}

/**
 * Linear scan of the global repository's local devices by deviceId; return@run ends the scan with
 * its result. A null id matches any local entry whose id is also null.
 */
fun Device.isLocalDevice():Boolean{
    return Repository.globalRepository.getLocalDevices().run {
        for (i in this){
            if(i.deviceId == this@isLocalDevice.deviceId) return@run true
        }
        return@run false
    }
}

//zigbee是子设备类型
private val deviceIsPersistence : MutableMap<String, Boolean> by lazy { mutableMapOf() }
/**
 * Backed by deviceIsPersistence: it reads false when there is no entry or no id, and writes are
 * ignored when deviceId is null.
 */
var Device.isZigBeeOfflineSubDevice: Boolean
    @JvmName("isZigBeeOfflineSubDeviceValue") get() {
        return deviceId?.run{
            deviceIsPersistence[this]
        } ?: false
    }
    set(value) {
        deviceId?.run {
            deviceIsPersistence.put(this,value)
        }
    }

/**
 * Same pattern over shareDeviceSign: false by default, and writes are dropped for a null id.
 */
var Device.isShareDevice: Boolean
    @JvmName("isShareDeviceValue") get() {
        return deviceId?.run {
            shareDeviceSign[this]
        }?: false
    }
    set(value) {
        deviceId?.run {
            shareDeviceSign.put(this,value)
        }
    }
/**
 * Null when produceId is null, the model isn't found, or the model has no scene URL.
 */
val Device.sceneMpaasUrl: String?
    get() {
        return produceId?.run {
            DeviceModelManage.getDeviceModelByPid(this)?.sceneMpaasUrl
        }
    }
/**
 * 判断是否是cozyLife设备
 */
fun Device.isCozyLife():Boolean{
    // A missing model gives null, which is not equal to "1", so the result is false.
    return deviceMode?.deviceProtocol == "1"
}

fun Device.attachDeviceManage() {
    DeviceManage.addDevice(this)
}

fun Device.unAttachDeviceManage() {
    DeviceManage.rmDevice(this)
}

/**
 * The share flag is set before the device is registered.
 */
fun DeviceManage.addShareDevice(device: Device) {
    device.run{
        isShareDevice = true
        this@addShareDevice.addDevice(this)
    }
}

/**
 * Registers the device without touching its share flag, so any earlier value stays.
 */
fun DeviceManage.addGroupDevice(device: Device) {
    device.run{
        this@addGroupDevice.addDevice(this)
    }
}

fun DeviceManage.addShareGroupDevice(device: Device) {
    device.run{
        isShareDevice = true
        this@addShareGroupDevice.addDevice(this)
    }
}

//筛选出非分享状态的设备
fun DeviceManage.getAllShareDevice():List<Device>{
   // Keeps only devices whose isShareDevice is false and returns them as a new list.
   return allDevice.filter {
        !it.isShareDevice
    }.toMutableList()
}

/**
 * Builds a Zigbee sub-device from JSON. It returns null if pid, id or online is missing, or if the
 * parent isn't a registered WifiBleDevice. The mpass URL is taken from the model's first entry
 * before the parent check runs.
 */
fun DeviceManage.newZigBeeSubDevice(json: JSONObject): ZigBeeDevice?{
    val pid = json.getString("pid")
    val id = json.getString("id")
    val online = json.getInteger("online")
    if(pid == null || id == null || online == null){
       return null
    }
    val zigbeeDevice = ZigBeeDevice()
    DeviceModelManage.getDeviceModelByPid(pid)?.run{
        if(!mpass.isNullOrEmpty()) {
            zigbeeDevice.mpassUrl = mpass!![0]?.mpassUrl
        }
    }
    zigbeeDevice.deviceId = id
    zigbeeDevice.produceId = pid
    zigbeeDevice.checkLocalhostOnline = online
    // The parent id is the part of id before the first "_", e.g. "abc_0001" gives "abc".
    val parentDevice = findDeviceById(id.split("_")[0]) ?: return null
    if(parentDevice !is WifiBleDevice){
        return null
    }
    // The sub-device copies the parent's server and local TCP endpoints, so its messages travel
    // over the parent's connections.
    zigbeeDevice.ip = parentDevice.ip
    // "04" is the same network value that newGroupDevice maps to ZigbeeGroupDevice.
    zigbeeDevice.network = "04"
    zigbeeDevice.serverTcpIpAddress = parentDevice.serverTcpIpAddress
    zigbeeDevice.serverITcpPort = parentDevice.serverITcpPort
    zigbeeDevice.localhostTcpIpAddress = parentDevice.localhostTcpIpAddress
    zigbeeDevice.localhostTcpPort = parentDevice.localhostTcpPort
    // Name is the model name, or "Unknow Produce " if none, plus the id's last four characters,
    // e.g. "abc_12345678" ends in "5678".
    val name = StringBuilder().apply{
        append(DeviceModelManage.getDeviceModelByPid(pid)?.deviceModelName ?: "Unknow Produce ")
        append(id.substring(id.length-4))
    }
    zigbeeDevice.deviceName = name.toString()
    // This works because deviceId was set above; with a null id the flag would be dropped.
    zigbeeDevice.isZigBeeOfflineSubDevice = true
    return zigbeeDevice
}


/**
 * Adds and flags the device only when no device with that id is registered, so repeated calls
 * don't duplicate it; a null id is ignored.
 */
fun DeviceManage.addZigBeeSubDeviceInMemory(device: Device){
    device.deviceId ?: return
    if(null == findDeviceById(device.deviceId)){
        device.isZigBeeOfflineSubDevice = true
        addDevice(device)
    }
}
fun Device.isAttachDeviceManage():Boolean{
    val id = deviceId ?: return false
    // Looks the device up by both net type and id.
    return DeviceManage.findDeviceById(deviceNetType,id) !=null
}

fun Device.isGateWay(pid : String?):Boolean{
    // pid is only checked for null; the result comes from this device's own model type code.
    pid ?: return false
    return isNetGateway()
}

fun Device.sendGetSubDeviceMessage(){
    // Only gateways that are WifiBleDevice send the query; command 21 is sent with an empty JSON
    // body.
    if(isNetGateway() && this is WifiBleDevice){
        // One sn is used for both the LAN copy and the server copy.
        val signCode  = SnManage.createSn()
        sendMessageToWifi(getWifiCmdOrder(21, "{}"), sn = signCode)
        sendMessageToServer(getToServerPublish(21, "{}", signCode),sn=signCode)
    }
}

fun WifiBleDevice.sendMessage(message: NetTcpMessage){
    // The message is dropped if no net TCP sender is available.
    NetApi.getNetTcpSender()?.sendMessage(message)
}

fun Device.isNetType():Boolean{
    return deviceNetType == DeviceNetType.WIFI_BLE||deviceNetType == DeviceNetType.WIFI
}
fun WifiBleDevice.sendMessage(message: WifiTcpMessage){
    NetApi.getWifiTcpSender()?.sendMessage(message)
}

fun WifiBleDevice.sendMessage(data:String, sn:String = System.currentTimeMillis().toString()){
    // The same data and sn are built into two messages: one for the server address and port via
    // the net sender, one for the local address and port via the wifi sender. A missing sender
    // skips only its own path. The default sn is the current time in milliseconds as text.
    val netTcpMessage =  TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(serverTcpIpAddress).tcpPort(serverITcpPort).build(sn)
    NetApi.getNetTcpSender()?.sendMessage(netTcpMessage)
    val  wifiTcpMessage = TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(localhostTcpIpAddress).tcpPort(localhostTcpPort).build(sn)
    NetApi.getWifiTcpSender()?.sendMessage(wifiTcpMessage)
}

fun SingleWifiDevice.sendMessage(message: NetTcpMessage){
    NetApi.getNetTcpSender()?.sendMessage(message)
}
fun SingleWifiDevice.sendMessage(message: WifiTcpMessage){
    NetApi.getWifiTcpSender()?.sendMessage(message)
}

fun SingleWifiDevice.sendMessage(data:String, sn:String = System.currentTimeMillis().toString()){
    // Same dual send as the WifiBleDevice overload, using this device's server and local
    // endpoints.
    val netTcpMessage =  TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(serverTcpIpAddress).tcpPort(serverITcpPort).build(sn)
    NetApi.getNetTcpSender()?.sendMessage(netTcpMessage)
    val  wifiTcpMessage = TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(localhostTcpIpAddress).tcpPort(localhostTcpPort).build(sn)
    NetApi.getWifiTcpSender()?.sendMessage(wifiTcpMessage)
}

fun SingleBleDevice.sendMessage(message: BaseBleMessage){
    // The message is dropped if NetApi has no BLE sender.
    NetApi.getBleSender()?.sendMessage(message)
}

val DeviceNetType.deviceNetIcon: Int
    get() {
        // This when covers all four net types, so it needs no else; it doesn't tell Zigbee apart
        // the way the Device property does.
        return  when(this){
            DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> R.mipmap.app_dev_type_wifi
            DeviceNetType.BLE -> R.mipmap.app_dev_type_bt
            DeviceNetType.G24 -> R.mipmap.app_dev_type_24g
        }
    }

val Device.deviceNetIcon : Int?
    @JvmName("deviceNetIconValue") get() {
        // Zigbee types are checked first and override the net-type icon.
        if(deviceType == DeviceType.ZIGBEE || deviceType == DeviceType.ZIGBEE_GROUP){
            return R.mipmap.icon_zigbee
        }
        return when(deviceNetType){
            DeviceNetType.WIFI -> R.mipmap.app_dev_type_wifi
            // A WIFI_BLE device shows the Bluetooth icon only while its currentMode is BLE.
            DeviceNetType.WIFI_BLE -> if(this is WifiBleDevice && currentMode == DeviceNetType.BLE) R.mipmap.app_dev_type_bt else R.mipmap.app_dev_type_wifi
            DeviceNetType.BLE -> R.mipmap.app_dev_type_bt
            DeviceNetType.G24 -> R.mipmap.app_dev_type_24g
        }
    }

val Device.deviceModelIcon :String
    @JvmName("deviceModelIconValue") get() {
        // Empty string when produceId, the model or its icon is missing.
        return produceId?.run {
            DeviceModelManage.getDeviceModelByPid(this)?.icon
        } ?: ""
    }

var Device.deviceType:DeviceType
    @JvmName("deviceTypeValue") get() {
       // The type comes from the runtime class, checked in this order; any other class is COMMON.
       if(this is BleGroupDevice){
           return DeviceType.BLE_GROUP
       }else if(this is WifiGroupDevice){
           return DeviceType.WIFI_GROUP
       }else if(this is ZigbeeGroupDevice){
           return DeviceType.ZIGBEE_GROUP
       }else if(this is BleThirdDevice){
           return DeviceType.BLE_THIRD
       }else if(this is ZigBeeDevice){
           return DeviceType.ZIGBEE
       }
       return DeviceType.COMMON
    }
    set(value) {
        // The setter records the value in deviceTypes under the id; a null id is ignored.
        deviceId?.run {
            deviceTypes[this] = value
        }
    }

fun DeviceManage.newGroupDevice(netword:String?,deviceNetType: DeviceNetType?) : Device?{
    // Network "04" gives a Zigbee group whatever the net type. Otherwise WIFI and WIFI_BLE both
    // give WifiGroupDevice, and a null net type or G24 gives null.
    return if(netword == "04"){
        ZigbeeGroupDevice()
    }else {
        deviceNetType ?: return null
        when(deviceNetType){
            DeviceNetType.BLE -> BleGroupDevice()
            DeviceNetType.WIFI -> WifiGroupDevice()
            DeviceNetType.WIFI_BLE -> WifiGroupDevice()
            else -> null
        }
    }
}



fun SingleBleDevice.toBleDeviceOfflinePo() : BleDeviceOfflinePo{
    // Stores the config-network command built with the current AppParams.token and the
    // factory-restore command, ready for offline use.
    return BleDeviceOfflinePo().run {
        deviceId = this@toBleDeviceOfflinePo.deviceId
        configInfo = this@toBleDeviceOfflinePo.getBleToDeviceSendConfigNetInfoCmd1(AppParams.token)
        unBindInfo = this@toBleDeviceOfflinePo.getBleToDeviceRestoreFactoryCmd4()
        this
    }
}

val Device.dpIds:List<Int>?
    @JvmName("dpIdsValue") get() {
        // Null when the device has no produceId or its model isn't found.
        produceId ?: return null
        return deviceMode?.run {
            dpid
        }
    }

val Device.deviceTypeCode:String?
    @JvmName("deviceTypeCodeValue") get() {
        // Same lookup as dpIds, returning the model's type code instead.
        produceId ?: return null
        return deviceMode?.run {
            deviceTypeCode
        }
    }

val Device.deviceMode:DeviceModelV2Po.DeviceModel?
    get() {
        return produceId?.run {
            DeviceModelManage.getDeviceModelByPid(this)
        }
    }

fun Device.isSwitchEnable():Boolean{
    // True only for a CozyLife, non-G24 device whose model dp id list contains 1; a missing pid or
    // model gives false.
    produceId ?: return false
    if(!isCozyLife()||deviceNetType == DeviceNetType.G24){
        return false
    }
    return deviceMode?.dpid?.run {
        contains(1)
    } ?:false
}

fun Device.isNetGateway():Boolean{
    // Type code "08" marks a gateway; a missing model gives false.
    return deviceMode?.deviceTypeCode ==  "08"
}

fun Device.isSupportSingleBle():Boolean{
    // A BLE device always counts; a WifiBleDevice counts only when its model's exts contains "1".
    if(deviceNetType == DeviceNetType.BLE){
        return true
    }
    return this is WifiBleDevice &&deviceMode?.exts?.contains("1") == true
}

fun Device.refreshByApp(){
    // Refreshes first, then tries a BLE link for WifiBle devices, then asks a gateway for its
    // sub-devices.
    refresh()
    if(this is WifiBleDevice){
        BleHelper.connectWifiBle(macAddress)
    }
    if(isNetGateway()){
        sendGetSubDeviceMessage()
    }
}

fun BleHelper.connectWifiBle(macAddress: String?, retryCount: Int = 3, isConfigDevice: Boolean = false){
    try {
        // The registered device is found by MAC address.
        val device = DeviceManage.findDeviceByMacAddress(macAddress)

        if(device is WifiBleDevice){
            // Connects only when BLE is supported and enabled and there is no link yet; a null
            // bleDevice counts as not connected.
            if(device.isSupportSingleBle() && device.bleIsEnable && device.bleDevice?.isConnected != true){
                connect(macAddress, isConfigDevice =isConfigDevice, retryCount = retryCount )
            }
        }
    }catch (err: Exception){
        // Failures are printed and swallowed, so callers never see an exception.
        err.printStackTrace()
    }
}

// Function forms of the properties above, for the callers that use them (as calls, or with the
// device as argument).
fun Device.getMpaas() = mpaas
@JvmName("getMpaasOf") fun getMpaas(device: Device) = device.mpaas
fun Device.isZigBeeOfflineSubDevice() = isZigBeeOfflineSubDevice
@JvmName("isZigBeeOfflineSubDeviceOf") fun isZigBeeOfflineSubDevice(device: Device) = device.isZigBeeOfflineSubDevice
fun Device.isShareDevice() = isShareDevice
@JvmName("isShareDeviceOf") fun isShareDevice(device: Device) = device.isShareDevice
fun Device.getDeviceNetIcon() = deviceNetIcon
@JvmName("getDeviceNetIconOf") fun getDeviceNetIcon(device: Device) = device.deviceNetIcon
fun Device.getDeviceModelIcon() = deviceModelIcon
@JvmName("getDeviceModelIconOf") fun getDeviceModelIcon(device: Device) = device.deviceModelIcon
fun Device.getDeviceType() = deviceType
@JvmName("getDeviceTypeOf") fun getDeviceType(device: Device) = device.deviceType
fun Device.getDpIds() = dpIds
fun Device.getDeviceTypeCode() = deviceTypeCode
@JvmName("toBleDeviceOfflinePoOf") fun toBleDeviceOfflinePo(device: SingleBleDevice) = device.toBleDeviceOfflinePo()
