package com.mivirix.net.device.impl

import com.alibaba.fastjson.JSON
import com.mivirix.common.Config
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.DeviceNetType

/**
 * A device reached over Wi-Fi (LAN and cloud relay) and over BLE. It is online when any of the
 * three reaches it: the LAN search found it (checkOnline set to 1 by WifiUdpServer), the relay says
 * so (checkLocalhostOnline) or BLE is connected.
 */
open class WifiBleDevice : SingleBleDevice(), WifiLinkAction {

    override fun getDeviceNetType(): DeviceNetType = DeviceNetType.WIFI_BLE

    /** The device's address as the server knows it. */
    var ip: String? = null

    private var lanOnline = 0
    private var localhostOnline = 0
    private var reportedOnline = 0
    private var localhostTcpIpAddress = ""
    private var localhostTcpPort = -1
    private var serverTcpIpAddress = ""
    private var serverITcpPort = -1

    /** BLE while only BLE reaches the device, else Wi-Fi. */
    val currentMode: DeviceNetType
        get() = if (lanOnline != 1 && localhostOnline != 1 && isOnline == 1) DeviceNetType.BLE else DeviceNetType.WIFI

    override fun getCheckOnline(): Int = if (lanOnline == 1 || localhostOnline == 1 || isOnline == 1) 1 else 0
    override fun setCheckOnline(checkOnline: Int) {
        lanOnline = checkOnline
        notifyOnline()
    }

    override fun setCheckOnlineStatus(status: Int) = notifyOnline()

    private fun notifyOnline() {
        val online = getCheckOnline()
        if (online != reportedOnline) {
            reportedOnline = online
            onlineHandler.post { onlineObverse.notifyObservers(deviceId) }
        }
    }

    override fun getCheckLocalhostOnline(): Int = localhostOnline
    override fun setCheckLocalhostOnline(checkLocalhostOnline: Int) {
        localhostOnline = checkLocalhostOnline
        notifyOnline()
    }

    override fun getLocalhostTcpIpAddress(): String = localhostTcpIpAddress
    override fun setLocalhostTcpIpAddress(localhostTcpIpAddress: String) {
        this.localhostTcpIpAddress = localhostTcpIpAddress
    }
    override fun getLocalhostTcpPort(): Int = localhostTcpPort
    override fun setLocalhostTcpPort(localhostTcpPort: Int) {
        this.localhostTcpPort = localhostTcpPort
    }

    /** The relay's address and port, unless the server named others for this device. */
    override fun getServerTcpIpAddress(): String = serverTcpIpAddress.ifEmpty { Config.COZYLIFE_TCP_ADDRESS }
    override fun setServerTcpIpAddress(serverTcpIpAddress: String) {
        this.serverTcpIpAddress = serverTcpIpAddress
    }
    override fun getServerITcpPort(): Int = serverITcpPort.takeIf { it > 0 } ?: Config.COZYLIFE_TCP_PORT
    override fun setServerITcpPort(serverITcpPort: Int) {
        this.serverITcpPort = serverITcpPort
    }

    override fun getPort(): Int = getServerITcpPort()

    override fun onCreate() {
        super.onCreate()
        listenWifiAndServer()
    }

    /** The BLE handshake, when BLE is connected. */
    override fun updateDeviceData() {
        if (bleDevice?.isConnected == true && deviceKey != null) super.updateDeviceData()
    }

    override fun letDeviceOn() {
        if (bleDevice?.isConnected == true) super.letDeviceOn()
        sendBothWays(3, "{\"data\":{\"1\":255},\"attr\":[1]}")
    }

    override fun letDeviceOff() {
        if (bleDevice?.isConnected == true) super.letDeviceOff()
        sendBothWays(3, "{\"data\":{\"1\":0},\"attr\":[1]}")
    }

    override fun refresh() {
        sendBothWays(2, "{\"attr\":[0]}")
        if (bleDevice?.isConnected == true) super.refresh()
    }

    /** [data] is a device command: to the device on the LAN, and published through the relay. */
    override fun sendMessage(data: String, sn: String) {
        sendMessageToWifi(data, sn)
        val json = JSON.parseObject(data) ?: return
        sendMessageToServer(getToServerPublish(json.getIntValue("cmd"), json.getString("msg") ?: "{}", sn), sn)
    }

    /** OTA over Wi-Fi (cmd 5): the device fetches [url]; it reports progress as msg.sch. */
    override fun sendOtaMessage(url: String, fsize: Int, sv: String) =
        sendBothWays(5, JSON.toJSONString(mapOf("url" to url, "fsize" to fsize, "sv" to sv)))

    override fun unbind() {
        super.unbind()
        NetApi.wifiUdpServer.removeDeviceLanCache(deviceId)
    }
}
