package com.mivirix.net.api

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSONObject
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.lan.ble.BleSender
import com.mivirix.net.lan.ble.BleWrapperCallback2
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.net.lan.ble.status.BleCallbackListenerManage
import com.mivirix.net.lan.ble.status.BleCmdResultListenerManage
import com.mivirix.net.lan.ble.status.BleOnOrOffManage
import com.mivirix.net.lan.ble.status.BleScanListenerManage
import com.mivirix.net.lan.tcp.NetTcpSender
import com.mivirix.net.lan.tcp.TcpConstant
import com.mivirix.net.lan.tcp.TcpSocketManage
import com.mivirix.net.lan.tcp.TcpMessageListeners
import com.mivirix.net.lan.tcp.WifiTcpSender
import com.mivirix.net.lan.udp.WifiUdpServer
import com.mivirix.net.lan.udp.pojo.UdpDeviceInfo

/**
 * What the app uses of the device network: the senders (BLE, Wi-Fi LAN TCP, cloud relay TCP), the
 * LAN search, and the listeners of what devices and the relay send. A listener added with a
 * lifecycle is removed when it is destroyed. Members read both as properties and as getX().
 * BLE results, LAN and relay messages reach their listeners off the main thread, one at a time
 * (under this object's lock).
 */
object NetApi {

    @get:JvmName("bleSenderValue")
    val bleSender: BleSender by lazy { BleSender().apply { start() } }
    fun getBleSender(): BleSender = bleSender

    @get:JvmName("wifiTcpSenderValue")
    val wifiTcpSender: WifiTcpSender by lazy { WifiTcpSender().apply { start() } }
    fun getWifiTcpSender(): WifiTcpSender = wifiTcpSender

    @get:JvmName("netTcpSenderValue")
    val netTcpSender: NetTcpSender by lazy { NetTcpSender().apply { start() } }
    fun getNetTcpSender(): NetTcpSender = netTcpSender

    val wifiUdpServer: WifiUdpServer get() = WifiUdpServer.get()

    /** The domain mini-programs are opened with. */
    @get:JvmName("tinyDomainValue")
    @set:JvmName("tinyDomainValue")
    var tinyDomain: String? = null
    fun getTinyDomain(): String? = tinyDomain
    fun setTinyDomain(domain: String?) {
        tinyDomain = domain
    }

    /** The signed-in user, named in what is published to the cloud relay. */
    var userId: String? = null
        @JvmName("userIdValue") private set
    fun setUserId(userId: String) {
        this.userId = userId
    }

    private fun Lifecycle?.onDestroy(action: () -> Unit) {
        val lifecycle = this ?: return
        val observe = { lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) action() }) }
        // Listeners are also added from background work (the config-net loop); a lifecycle is observed on the main thread only.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) observe() else android.os.Handler(android.os.Looper.getMainLooper()).post { observe() }
    }

    fun addBleCmdResultListener(lifecycle: Lifecycle?, deviceId: String, listener: (Int, BleCmdResult, Device) -> Unit) {
        BleCmdResultListenerManage.addBindBleCmdResultListener(deviceId, listener)
        lifecycle.onDestroy { rmBleCmdResultListener(deviceId, listener) }
    }

    fun rmBleCmdResultListener(deviceId: String?, listener: (Int, BleCmdResult, Device) -> Unit) =
        BleCmdResultListenerManage.rmBindBleCmdResultListener(deviceId, listener)

    /** Replies from the BLE device at [macAddress], bound or not. */
    fun addUnBindDeviceCmdResultListener(lifecycle: Lifecycle?, macAddress: String, listener: (Int, BleCmdResult, Device) -> Unit) {
        BleCmdResultListenerManage.addUnBindBleCmdResultListener(macAddress, listener)
        lifecycle.onDestroy { rmUnBindDeviceCmdResultListener(macAddress, listener) }
    }

    fun rmUnBindDeviceCmdResultListener(macAddress: String?, listener: (Int, BleCmdResult, Device) -> Unit) =
        BleCmdResultListenerManage.rmUnBindBleCmdResultListener(macAddress, listener)

    /** Bluetooth switched on (true) or off. */
    fun addBleStatusListener(lifecycle: Lifecycle?, listener: (Boolean) -> Unit) {
        BleOnOrOffManage.addBleStatusListener(listener)
        lifecycle.onDestroy { BleOnOrOffManage.rmBleStatusListener(listener) }
    }

    /** A BLE scan started (true) or stopped. */
    fun addBleScanStatusListener(lifecycle: Lifecycle?, listener: (Boolean) -> Unit) {
        BleScanListenerManage.scanStatusListeners.add(listener)
        lifecycle.onDestroy { BleScanListenerManage.scanStatusListeners.remove(listener) }
    }

    fun addBleScanErrorListener(lifecycle: Lifecycle?, listener: (Int) -> Unit) {
        BleScanListenerManage.scanErrorListeners.add(listener)
        lifecycle.onDestroy { BleScanListenerManage.scanErrorListeners.remove(listener) }
    }

    /** Devices of this project's protocol heard by a scan. */
    fun addDiscovertyBleDeviceListener(lifecycle: Lifecycle?, listener: (BleScanPkgParser) -> Unit) {
        BleScanListenerManage.discoveryListeners.add(listener)
        lifecycle.onDestroy { BleScanListenerManage.discoveryListeners.remove(listener) }
    }

    /** Every device heard by a scan, with its RSSI and advertising data. */
    fun addThirdDiscovertyBleDeviceListener(lifecycle: Lifecycle?, listener: (BleDevice?, Int, ByteArray?) -> Unit) {
        BleScanListenerManage.thirdDiscoveryListeners.add(listener)
        lifecycle.onDestroy { BleScanListenerManage.thirdDiscoveryListeners.remove(listener) }
    }

    fun addBleCallbackListener(macAddress: String, listener: BleWrapperCallback2) {
        BleCallbackListenerManage.bleCallbackListeners[macAddress] = listener
    }

    fun rmBleCallbackListener(macAddress: String) {
        BleCallbackListenerManage.bleCallbackListeners.remove(macAddress)
    }

    /** What the cloud relay sends about [deviceId]: its entries, "message" holding the device's JSON. */
    fun addServerSendMessageToClientListener(lifecycle: Lifecycle?, deviceId: String, listener: (MutableMap<String, String>, Device) -> Unit) {
        TcpMessageListeners.server.getOrPut(deviceId) { mutableSetOf() }.add(listener)
        lifecycle.onDestroy { rmServerSendMessageToClientListener(deviceId, listener) }
    }

    fun rmServerSendMessageToClientListener(deviceId: String?, listener: (MutableMap<String, String>, Device) -> Unit) {
        TcpMessageListeners.server[deviceId]?.remove(listener)
    }

    /** Everything the cloud relay sends. */
    fun addServerSendMessageToClientListener2(lifecycle: Lifecycle?, listener: (Map<String, String>) -> Unit) {
        TcpMessageListeners.serverAll.add(listener)
        lifecycle.onDestroy { TcpMessageListeners.serverAll.remove(listener) }
    }

    /** What the Wi-Fi device [deviceId] answers on the LAN. */
    fun addWifiDeviceSendMessageToClientListener(lifecycle: Lifecycle?, deviceId: String, listener: (JSONObject, Device) -> Unit) {
        TcpMessageListeners.wifi.getOrPut(deviceId) { mutableSetOf() }.add(listener)
        lifecycle.onDestroy { rmWifiDeviceSendMessageToClientListener(deviceId, listener) }
    }

    fun rmWifiDeviceSendMessageToClientListener(deviceId: String?, listener: (JSONObject, Device) -> Unit) {
        TcpMessageListeners.wifi[deviceId]?.remove(listener)
    }

    /**
     * Every line received on the TCP link to [ip]:[port], with the remote address and port. The
     * config-net hotspot's address stands for its setting (TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS).
     */
    fun addSocketSendMessageListener(lifecycle: Lifecycle?, ip: String, port: Int, listener: (String, String, Int) -> Unit) {
        val key = "${TcpConstant.resolve(ip)}:$port"
        TcpMessageListeners.socket.getOrPut(key) { mutableSetOf() }.add(listener)
        lifecycle.onDestroy { TcpMessageListeners.socket[key]?.remove(listener) }
    }

    /** Whether the last LAN search heard [deviceId]. */
    fun lanCanFindDevice(deviceId: String?): Boolean = wifiUdpServer.isLocalhostOnline(deviceId)

    fun getLanUdpDevice(deviceId: String?): UdpDeviceInfo? = wifiUdpServer.udpWifiDeviceById[deviceId]

    /** Forgets the user's devices, queued messages, connections and LAN results (logout). */
    fun clear() {
        bleSender.clearAllMessage()
        wifiTcpSender.clearAllMessage()
        netTcpSender.clearAllMessage()
        DeviceManage.clear()
        TcpSocketManage.releaseConnectPool()
        wifiUdpServer.udpWifiDeviceById.clear()
        wifiUdpServer.udpWifiDeviceByIp.clear()
        userId = null
    }
}
