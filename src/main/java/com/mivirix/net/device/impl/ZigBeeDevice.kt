/*
 * Models a sub-device that is reached through a parent WifiBleDevice, which is found from the part
 * of its own deviceId before the first underscore. The parent id and the parent device are looked
 * up lazily and cached once found. The online status and the localhost and server TCP address and
 * port getters all read from the parent, not from the fields the setters write. Outgoing wifi
 * commands reuse the superclass format with a "sub_id" field added, while BLE, RSSI and data
 * updates are turned off.
 */
package com.mivirix.net.device.impl

import com.alibaba.fastjson.JSON
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType

class ZigBeeDevice: WifiBleDevice() {

    /** 网络类型 */
    override fun getDeviceNetType(): DeviceNetType = DeviceNetType.WIFI_BLE

    /** 当前设备的所属设备 */
    var parentDeviceId: String? = null
    get() {
        if(field == null){
            // For a deviceId "ab12_3" this gives "ab12"; an id with no underscore is kept whole,
            // and a null id leaves the field null so the split runs again on the next read.
            field = deviceId?.split("_")?.get(0)
        }
        return field
    }
    var parentDevice: WifiBleDevice? = null
        get() {
            if(field == null){
                // The lookup is repeated on each access until it returns a WifiBleDevice; a result
                // of any other type is not cached.
                val device = DeviceManage.findDeviceById(parentDeviceId)
                if(device is WifiBleDevice){
                    field = device
                }
            }
            return field
        }

    /**
     * The getter ignores the backing field, so the value reads false whatever is assigned.
     */
    override var bleIsEnable: Boolean = false
        get() = false


    /** 当前设备在线状态检测 | 主动 */
    private var checkOnline = 0
    override fun setCheckOnline(checkOnline: Int) {
        this.checkOnline = checkOnline
    }
    override fun getCheckOnline(): Int {
        // A missing parent also yields 0; otherwise the result comes from the superclass getter,
        // while setCheckOnline writes only this class's private field.
        if(parentDevice?.getCheckOnline() != 1){ // 智能网关不在线, 则该设备也不在线
            return 0
        }
        // 智能网关在线, 则查看设备在线状态，如返回1, 则在线, 其他反之
        return super.getCheckOnline()
    }

    override fun getRssi(rssiCallback: (Int) -> Unit) = Unit

    /** 当前设备在线状态检测 | 被动 */
    private var checkLocalhostOnline = 0 // 被动在线状态
    override fun getCheckLocalhostOnline(): Int  = checkLocalhostOnline
    override fun setCheckLocalhostOnline(value: Int) {
        checkLocalhostOnline = value
    }

    /** 当前设备心跳监测 | 被动设备地址 */
    private var localhostTcpIpAddress = ""
    /** 当前设备心跳监测 | 被动设备端口 */
    private var localhostTcpPort = -1
    override fun setLocalhostTcpIpAddress(localhostTcpIpAddress: String) {
        this.localhostTcpIpAddress = localhostTcpIpAddress
    }
    /**
     * Falls back to "" when there is no parent, as the port getter below falls back to -1.
     */
    override fun getLocalhostTcpIpAddress(): String = parentDevice?.getLocalhostTcpIpAddress()?:""
    override fun setLocalhostTcpPort(localhostTcpPort: Int) {
        this.localhostTcpPort = localhostTcpPort
    }
    override fun getLocalhostTcpPort(): Int = parentDevice?.getLocalhostTcpPort()?:-1

    /** 服务器 socket 设备地址与端口 */
    private var serverTcpIpAddress = ""
    private var serverITcpPort = -1

    override fun setServerTcpIpAddress(serverTcpIpAddress: String) {
        this.serverTcpIpAddress = serverTcpIpAddress
    }
    override fun getServerTcpIpAddress(): String = parentDevice?.getServerTcpIpAddress()?:""
    override fun setServerITcpPort(serverITcpPort: Int) {
        this.serverITcpPort = serverITcpPort
    }
    override fun getServerITcpPort(): Int = parentDevice?.getServerITcpPort()?:-1

    override fun getWifiCmdOrder(cmd: Int, msg: String, sn: String, pv: Int): String {
        val order = super.getWifiCmdOrder(cmd, msg, sn, pv)
        // The superclass order string is parsed as a fastjson object so "sub_id" can be set to
        // this deviceId before it is serialized again.
        val orderObject = JSON.parseObject(order)
        orderObject["sub_id"] = deviceId
        return orderObject.toJson()
    }

    override fun updateDeviceData() = Unit

}
