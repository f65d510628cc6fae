package com.mivirix.net.device.impl

import com.alibaba.fastjson.JSON
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.TcpLocalhostAction
import com.mivirix.net.lan.tcp.SnManage
import com.mivirix.net.lan.tcp.message.TcpMessageBuilder

/**
 * What Wi-Fi devices (SingleWifiDevice, WifiBleDevice) share: commands go to the device on the LAN
 * (once a LAN search found it) and through the cloud relay; what either sends back updates its state.
 */
interface WifiLinkAction : TcpLocalhostAction {

    /** Sends a device command to the device on the LAN, when its address is known. */
    fun sendMessageToWifi(data: String, sn: String = SnManage.createSn()) {
        val ip = getLocalhostTcpIpAddress()
        if (ip.isNullOrEmpty() || getLocalhostTcpPort() <= 0) return
        NetApi.wifiTcpSender.sendMessage(TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(ip).tcpPort(getLocalhostTcpPort()).build(sn))
    }

    /** Sends what getToServerPublish built to the cloud relay. */
    fun sendMessageToServer(data: String, sn: String = SnManage.createSn()) {
        NetApi.netTcpSender.sendMessage(
            TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(getServerTcpIpAddress()).tcpPort(getServerITcpPort()).build(sn)
        )
    }

    fun getWifiToDeviceSetDevicePropertyCmd3(msg: String, sn: String = SnManage.createSn()): String =
        (this as Device).getWifiCmdOrder(3, msg, sn)

    fun getWifiToDeviceSearchDeviceInfoCmd2(msg: String, sn: String = SnManage.createSn()): String =
        (this as Device).getWifiCmdOrder(2, msg, sn)

    /** Sends [cmd] with [msg] both ways. */
    fun sendBothWays(cmd: Int, msg: String, sn: String = SnManage.createSn()) {
        sendMessageToWifi((this as Device).getWifiCmdOrder(cmd, msg, sn), sn)
        sendMessageToServer((this as Device).getToServerPublish(cmd, msg, sn), sn)
    }

    /** From onCreate: the device's answers (LAN) and the relay's messages about it update its state. */
    fun listenWifiAndServer() {
        val device = this as Device
        val id = device.deviceId ?: return
        NetApi.addWifiDeviceSendMessageToClientListener(device.lifecycle, id) { json, _ -> device.updateDeviceState4Cmd(json) }
        NetApi.addServerSendMessageToClientListener(device.lifecycle, id) { map, _ ->
            map["online"]?.toIntOrNull()?.let { setCheckLocalhostOnline(it) }
            map["message"]?.let { device.updateDeviceState4Cmd(try { JSON.parseObject(it) } catch (e: Exception) { null }) }
        }
    }
}
