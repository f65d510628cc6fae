/*
 * Models a device reached only over Wi-Fi. Its online state combines the LAN state kept by Device
 * with the relay's report, and the relay address and port fall back to Config defaults until they
 * are set. Power, refresh and OTA commands go through sendBothWays as a cmd number plus JSON msg.
 * sendMessage sends the raw data on the LAN, then wraps it for the relay.
 */
package com.mivirix.net.device.impl

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.common.Config
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType

/**
 * A device reached over Wi-Fi only: on the LAN once a LAN search found it (checkOnline), and through
 * the cloud relay (checkLocalhostOnline is what the relay says).
 */
open class SingleWifiDevice : Device(), WifiLinkAction {

    override fun getDeviceNetType(): DeviceNetType = DeviceNetType.WIFI

    var ip: String? = null

    /**
     * The relay's report; it is combined with Device's own checkOnline in getCheckOnline.
     */
    private var localhostOnline = 0
    private var localhostTcpIpAddress = ""
    private var localhostTcpPort = -1
    private var serverTcpIpAddress = ""
    private var serverITcpPort = -1

    override fun getCheckLocalhostOnline(): Int = localhostOnline
    override fun setCheckLocalhostOnline(checkLocalhostOnline: Int) {
        // The combined value is taken before the change, so observers hear only real changes: if
        // the LAN state is 1 and the relay goes 0 to 1, the result stays 1 and nothing is posted.
        val before = getCheckOnline()
        localhostOnline = checkLocalhostOnline
        if (before != getCheckOnline()) onlineHandler.post { onlineObverse.notifyObservers(deviceId) }
    }

    /**
     * Either source being 1 makes the device online; for example, LAN 0 and relay 1 gives 1. Any
     * value other than 1 counts as offline.
     */
    override fun getCheckOnline(): Int = if (super.getCheckOnline() == 1 || localhostOnline == 1) 1 else 0

    override fun getLocalhostTcpIpAddress(): String = localhostTcpIpAddress
    override fun setLocalhostTcpIpAddress(localhostTcpIpAddress: String) {
        this.localhostTcpIpAddress = localhostTcpIpAddress
    }
    override fun getLocalhostTcpPort(): Int = localhostTcpPort
    override fun setLocalhostTcpPort(localhostTcpPort: Int) {
        this.localhostTcpPort = localhostTcpPort
    }
    /**
     * An empty address means unset, so Config.COZYLIFE_TCP_ADDRESS is used.
     */
    override fun getServerTcpIpAddress(): String = serverTcpIpAddress.ifEmpty { Config.COZYLIFE_TCP_ADDRESS }
    override fun setServerTcpIpAddress(serverTcpIpAddress: String) {
        this.serverTcpIpAddress = serverTcpIpAddress
    }
    /**
     * A port of 0 or less, including the initial -1, means unset, so Config.COZYLIFE_TCP_PORT is
     * used.
     */
    override fun getServerITcpPort(): Int = serverITcpPort.takeIf { it > 0 } ?: Config.COZYLIFE_TCP_PORT
    override fun setServerITcpPort(serverITcpPort: Int) {
        this.serverITcpPort = serverITcpPort
    }

    override fun getPort(): Int = getServerITcpPort()

    override fun onCreate() {
        super.onCreate()
        // This runs after super.onCreate, so the lifecycle is already started and an active
        // deviceScope exists when listening begins.
        listenWifiAndServer()
    }

    /**
     * Cmd 1, sent to the device on its hotspot: the network to join and how to reach the cloud.
     * The device answers msg.res 0 when it accepts it.
     */
    fun getWifiToDeviceSendConfigNetInfoCmd1(token: String, lng: String, lat: String, ssid: String, bssid: String?, pwd: String,
                                             sn: String, domain: String?): String =
        getWifiCmdOrder(1, JSONObject(true).fluentPut("token", token).fluentPut("lng", lng).fluentPut("lat", lat)
            .fluentPut("ssid", ssid).fluentPut("bssid", bssid ?: "").fluentPut("pwd", pwd).fluentPut("domain", domain).toJSONString(), sn)

    /**
     * Attribute "1" is power: 255 switches it on and 0 switches it off, both sent as cmd 3.
     */
    override fun letDeviceOn() = sendBothWays(3, "{\"data\":{\"1\":255},\"attr\":[1]}")

    override fun letDeviceOff() = sendBothWays(3, "{\"data\":{\"1\":0},\"attr\":[1]}")

    override fun refresh() = sendBothWays(2, "{\"attr\":[0]}")

    override fun sendMessage(data: String, sn: String) {
        sendMessageToWifi(data, sn)
        // The relay copy needs cmd and msg read back out of data and is skipped when parsing gives
        // null. A missing cmd becomes 0 and a missing msg becomes "{}".
        val json = JSON.parseObject(data) ?: return
        sendMessageToServer(getToServerPublish(json.getIntValue("cmd"), json.getString("msg") ?: "{}", sn), sn)
    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) =
        sendBothWays(5, JSON.toJSONString(mapOf("url" to url, "fsize" to fsize, "sv" to sv)))

    override fun unbind() {
        // Only the LAN search cache entry for this deviceId is dropped; nothing is sent to the
        // device here.
        NetApi.wifiUdpServer.removeDeviceLanCache(deviceId)
    }
}
