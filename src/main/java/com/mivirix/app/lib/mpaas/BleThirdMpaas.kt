/*
 * Bridges a web mini-page and the phone's Bluetooth Low Energy stack for a third-party device.
 * Requests from the page arrive as H5Event handlers; each one reads a "data" JSON object and calls
 * BleHelper or its ble library. Answers and later BLE events travel back as {type, desc, data}
 * envelopes, built by getNativeToJsData and sent on BLE_NATIVETOJS_CALLJSMPAASBLE. Direct answers
 * go through MpaasApi.currentChannel, while library callbacks use this channel's own
 * sendMessageToTiny. onCreate must run first: it registers this channel for the current device's
 * mac and adds status, scan and discovery listeners, and onDestory removes the per-mac
 * registration. isSendScanInfo, set by onBleStartScan, decides whether discovered devices are
 * forwarded to the page.
 */
package com.mivirix.app.lib.mpaas

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import cn.com.heaton.blelibrary.ble.callback.BleReadRssiCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.AppParams
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.abs.ThirdMpaas
import com.mivirix.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.mivirix.app.lib.repository.setBleThirdDevice
import com.mivirix.app.lib.repository.cache.BleThirdDeviceCache
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.getServiceJsonArr
import com.mivirix.app.ui.page.device.ThirdBleDeviceDetailsFragment
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.convert.BeanConvert
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.BleWrapperCallback2
import com.mivirix.net.lan.ble.message.BleCommonLockMessage
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

import java.util.UUID

/**
 * Wraps one BleThirdDevice and exposes it to the page through the inner channel; open so
 * subclasses can extend the bridge.
 */
open class BleThirdMpaas(bleThirdDevice: BleThirdDevice) : ThirdMpaas(bleThirdDevice) {

    /**
     * The channel is created with the wrapper; being an inner class, it reads and replaces
     * currentDevice and uses the wrapper's lifecycle for its listeners.
     */
    override val channelImpl: MpaasChannel = BleThirdMpaasChannel()

    /**
     * Replaced by onThirdDeviceSaveDevice once the page saves a device, so the edit screen uses
     * whatever device is current at that moment, not the one given to the constructor. onDestory
     * uses the mac that onCreate registered.
     */
    var currentDevice = bleThirdDevice

    /**
     * Acts both as the page's request handler and as a BleWrapperCallback2, so the BLE callbacks
     * below only fire for this object once onCreate has registered it for a mac.
     */
    protected open inner class BleThirdMpaasChannel : ThirdMpaas.ThirdMpaasChannel(),
        BleWrapperCallback2 {

        /**
         * Starts false, so discovery results are dropped until the page asks for a scan;
         * onBleStartScan sets it to true on enable and false on disable, and the discovery
         * listener in onCreate checks it for each device.
         */
        var isSendScanInfo = false

        /**
         * The mac whose callback listener onCreate registered.
         */
        private var registeredMac: String? = null

        /**
         * Opens another device's mini-page and passes the "params" object as a query string.
         * Nothing is opened when the deviceId matches no known device or that device has no mpaas.
         */
        override fun onOpenTiny(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            super.onOpenTiny(event, context, result)
            val param = event.param
            // super.onOpenTiny has already run at this point, so a request without "data" still
            // gets the base handling and only the forwarding is skipped.
            val data = param.getJSONObject("data") ?: return
            val deviceId = data.getString("deviceId")
            val mpaasUrl = data.getString("mpaasUrl")
            val params = data.getJSONObject("params") ?: JSONObject()

            val device = DeviceManage.findDeviceContainThirdById(deviceId)
            if (device != null) {
                val buff = StringBuffer()
                for ((key, value) in params) {
                    buff.append("$key=$value&")
                }
                // Each pair was written as "key=value&", so dropping the last "&" gives, for
                // example, {a:1,b:"x"} → "a=1&b=x". Empty params give an empty string.
                val paramStr = buff.toString().removeSuffix("&")
                device.mpaas?.open(mpaasUrl, paramStr)
            }
        }

        /**
         * 获取系统蓝牙状态
         */
        override fun onBleGetSystemBlueStatus(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // Reports the library's current scanning and enabled flags as reply type 2011. Note
            // that the key is spelled "isScaning", which the page must match.
            val any = JSONObject()
                .fluentPut("isScaning", BleHelper.ble.isScanning)
                .fluentPut("isOpen", BleHelper.ble.isBleEnable)
            // The reply goes to whichever channel MpaasApi currently holds; if none is set, the
            // request gets no answer.
            MpaasApi.currentChannel
                ?.sendMessageToTiny(
                    getNativeToJsData(
                        2011,
                        "Ble_NativeToJs_GetSystemBlueStatus", any
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
        }

        /**
         * 切换系统蓝牙状态
         * data:{
         * enable:boolean
         * }
         */
        override fun onBleChangeSystemBlueStatus(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val data = event.param.getJSONObject("data") ?: return
            // enable true asks the library to turn Bluetooth on, using the top activity; false
            // turns it off. The resulting state change reaches the page later through bluetoothOn
            // or bluetoothOff.
            val enable = data.getBoolean("enable")
            if (enable) {
                BleHelper.ble.turnOnBlueTooth(ActivityUtils.getTopActivity())
            } else {
                BleHelper.ble.turnOffBlueTooth()
            }
        }

        /**
         * 连接ble外设
         * data:{
         * mac:"xxx",
         * timeout:10000(超时时间)
         * }
         */
        override fun onBleConnect(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val timeout = data.getLong("timeout")
            // No reply is sent from here; the page learns the outcome from the connection messages
            // this channel sends (2007 status change, 2012 failure).
            BleHelper.connect(mac, false, timeout, 0)
        }

        /**
         * 断开ble连接
         * data:{
         * mac:"xxx"
         * }
         */
        override fun onBleDisConnect(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            // A missing mac is ignored, so disconnecting with no mac does nothing.
            if (mac != null) {
                BleHelper.ble.disconnect(BleHelper.getBleDevice(mac))
            }
        }

        /**
         * 获取蓝牙信息
         * data:{
         * mac:"xxx"
         * }
         */
        override fun onBleDeviceGetInfo(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            // An unknown mac gives null, and every field of the reply then falls back to "" with
            // connectStatus 2.
            val bleDevice = BleHelper.ble.getBleDevice(mac)
            // connectStatus is 1 when connected, 3 when connecting and 2 otherwise; for example, a
            // device that is connecting but not yet connected reports 3. Reply type is 2010.
            val any = JSONObject()
                .fluentPut("bleAlias", bleDevice?.bleAlias ?: "")
                .fluentPut("bleName", bleDevice?.bleName ?: "")
                .fluentPut("broadcastData", bleDevice?.scanRecord ?: "")
                .fluentPut(
                    "connectStatus",
                    if (bleDevice?.isConnected == true) 1 else (if (bleDevice?.isConnecting == true) 3 else 2)
                )
                .fluentPut("macAddress", bleDevice?.bleAddress ?: "")
            MpaasApi.currentChannel
                ?.sendMessageToTiny(
                    getNativeToJsData(
                        2010,
                        "Ble_NativeToJs_DeviceGetInfo",
                        any
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
        }

        /**
         * 设置蓝牙MTU
         * data:{
         * mac:"xxx",
         * size:400
         * }
         */
        override fun onBleSetMtu(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val size = data.getInteger("size")
            // No callback is passed; the negotiated value reaches the page through onMtuChanged as
            // type 2005.
            BleHelper.ble.setMTU(mac, size, null)
        }

        /**
         * 读取连接蓝牙的信号强度
         * data:{
         * mac:"xxx"
         * }
         */
        override fun onBleGetRssi(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            // Only a successful read answers, with type 2004 carrying the mac and rssi; a failed
            // read sends nothing to the page.
            BleHelper.ble.readRssi(BleHelper.getBleDevice(mac), object : BleReadRssiCallback<BleDevice>() {
                override fun onReadRssiSuccess(device: BleDevice?, rssi: Int) {
                    super.onReadRssiSuccess(device, rssi)
                    MpaasApi.currentChannel
                        ?.sendMessageToTiny(
                            getNativeToJsData(
                                2004,
                                "Ble_NativeToJs_OnReadRssiCallback",
                                JSONObject()
                                    .fluentPut("mac", device?.bleAddress)
                                    .fluentPut("rssi", rssi)
                            ),
                            MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                        )
                }
            })
        }

        /**
         * 获取对应蓝牙service
         * data:{
         * mac:"xxx"
         * }
         */
        override fun onBleGetServices(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val any = JSONObject()
            any.put("mac", mac)
            // The same getServiceJsonArr helper fills onServicesDiscovered, so this on-demand
            // reply (2009) and the discovery event (2008) list services in the same shape.
            any.put("services", getServiceJsonArr(mac))
            MpaasApi.currentChannel
                ?.sendMessageToTiny(
                    getNativeToJsData(
                        2009,
                        "Ble_NativeToJs_GetServices",
                        any
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
        }

        /**
         * 开启或者关闭通知
         * data:{
         * mac:"xxx",
         * serviceUuid:"xxx",
         * notifyUuid:"xxx",
         * enable:boolean
         * }
         */
        override fun onBleSetNotify(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val notifyUuid = data.getString("notifyUuid")
            val serviceUuid = data.getString("serviceUuid")
            val enable = data.getBoolean("enable")
            // Both uuid strings go through UUID.fromString, which throws IllegalArgumentException
            // when the text is not in uuid form.
            BleHelper.enableNotify(
                BleHelper.ble.getBleDevice(mac),
                enable,
                UUID.fromString(serviceUuid),
                UUID.fromString(notifyUuid)
            )
        }

        /**
         * read描述d对应的值
         * data:{
         * mac:"xxx",
         * serviceUuid:"xxx",
         * chacUuid:"xxx",
         * descUuid:"xxx",
         * }
         */
        override fun onBleReadDescriptor(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val chacUuid = data.getString("chacUuid")
            val serviceUuid = data.getString("serviceUuid")
            val descUuid = data.getString("descUuid")
            // No callback is passed here; the value reaches the page only through
            // onDescReadSuccess as type 2002, and only if this channel is registered for that mac.
            BleHelper.ble.readDesByUuid(
                BleHelper.ble.getBleDevice(mac),
                UUID.fromString(serviceUuid),
                UUID.fromString(chacUuid),
                UUID.fromString(descUuid),
                null
            )
        }

        /**
         * read特征值
         * data:{
         * mac:"xxx",
         * serviceUuid:"xxx",
         * chacUuid:"xxx"
         * }
         */
        override fun onBleReadCharacteristic(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val chacUuid = data.getString("chacUuid")
            val serviceUuid = data.getString("serviceUuid")
            // The value read here reaches the page through onReadSuccess as type 2001, again only
            // for the mac registered in onCreate.
            BleHelper.ble.readByUuid(
                BleHelper.ble.getBleDevice(mac),
                UUID.fromString(serviceUuid),
                UUID.fromString(chacUuid),
                null
            )
        }

        /**
         * 第三方设备保存设备
         */
        override fun onThirdDeviceSaveDevice(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // createDevice parses the page's JSON; a null result skips everything. Otherwise the
            // cached record gets the current userId and is stored through the repository. It is
            // then copied into a new BleThirdDevice, which is added to DeviceManage and becomes
            // currentDevice.
            super.onThirdDeviceSaveDevice(event, context, result)
            val param = event.param
            val data = param.getJSONObject("data") ?: return
            BleThirdDeviceCache.createDevice(data.toJSONString())?.apply {
                userId = AppParams.userId
                repository.setBleThirdDevice(this)
                val device = BleThirdDevice()
                // The lambda receives each key and value pair during the copy and does nothing
                // with them, so every field is copied as BeanConvert assigns it.
                BeanConvert().assign(device, this) { k, v1, v2 ->

                }
                DeviceManage.addDevice(device)
                // From here on the edit button opens this new device, but the callback
                // registration from onCreate stays on registeredMac.
                currentDevice = device
            }
        }

        /**
         * 开始或者暂停扫描ble外设
         * data:{
         *  enable:boolean
         * }
         */
        override fun onBleStartScan(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val data = event.param.getJSONObject("data") ?: return
            val enable = data.getBoolean("enable")
            // When "timeout" is absent, the scan runs for 20000 ms.
            var timeout = data.getLong("timeout") ?: 20000L
            if (enable) {
                isSendScanInfo = true
                // Stopping first restarts any running scan, so the new timeout always applies.
                BleHelper.stopScan()
                BleHelper.startScan(timeout)
            } else {
                // Clearing the flag before stopping means results still in flight are no longer
                // forwarded.
                isSendScanInfo = false
                BleHelper.stopScan()
            }
        }

        /**
         * 写入数据到ble服务
         * data:{
         *  mac:"xxx",
         *  serviceUuid:"xxx",
         *  chacUuid:"xxx",
         *  pkgs:['xxx','xxx'],
         *  sn:"xxx"
         *  needFaq:boolean true会回调 false不回调,
         *  mtu:400,
         *   timeout:1000 超时时间
         * }
         */
        override fun onBleWriteCharacteristic(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // Sends a list of packets to one characteristic as a single BleCommonLockMessage,
            // identified by sn. When needFaq is true, each of the message's two callbacks reports
            // back to the page as type 2003.
            val data = event.param.getJSONObject("data") ?: return
            val mac = data.getString("mac")
            val chacUuid = data.getString("chacUuid")
            val serviceUuid = data.getString("serviceUuid")
            val pkgs = data.getJSONArray("pkgs")
            val sn = data.getString("sn")
            data.getInteger("mtu")
            val timeout = data.getInteger("timeout")
            val needFaq = data.getBoolean("needFaq")
            val bleDevice = BleHelper.ble.getBleDevice(mac)
            // Without a sender, the request is dropped and no status is sent even if needFaq is
            // true.
            val bleSender = NetApi.bleSender ?: return
            val bleMessage = BleCommonLockMessage(
                pkgs.toJavaList(String::class.java),
                bleDevice,
                serviceUuid,
                chacUuid,
                sn,
                timeout,
                { sn ->
                    if (needFaq == true) {
                        // needFaq is compared with true, so a missing flag counts as false. This
                        // first callback reports status 0 for the sn.
                        val any = JSONObject()
                        any.put("sn", sn)
                        any.put("chacUuid", chacUuid)
                        any.put("mac", mac)
                        any.put("serviceUuid", serviceUuid)
                        any.put("status", 0)
                        MpaasApi.currentChannel
                            ?.sendMessageToTiny(
                                getNativeToJsData(
                                    2003,
                                    "Ble_NativeToJs_OnPkgsWriteStatusCallback",
                                    any
                                ),
                                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                            )
                    }
                },
                { sn ->
                    if (needFaq == true) {
                        // The second callback sends the same fields, but with status 1.
                        val any = JSONObject()
                        any.put("sn", sn)
                        any.put("chacUuid", chacUuid)
                        any.put("mac", mac)
                        any.put("serviceUuid", serviceUuid)
                        any.put("status", 1)
                        MpaasApi.currentChannel
                            ?.sendMessageToTiny(
                                getNativeToJsData(
                                    2003,
                                    "Ble_NativeToJs_OnPkgsWriteStatusCallback",
                                    any
                                ),
                                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                            )
                    }
                }
            )
            // Delivery, timing and the timeout are left to bleSender; this method returns before
            // any status arrives.
            bleSender.sendMessage(bleMessage)
        }

        /**
         * Called by the status listener added in onCreate; it reports systemBleStatus 2 as type
         * 2006.
         */
        override fun bluetoothOff() {
            super.bluetoothOff()
            val any = JSONObject()
            any.put("systemBleStatus", 2)
            sendMessageToTiny(
                getNativeToJsData(
                    2006,
                    "Ble_NativeToJs_SystemBleStatusChange", any
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * Reports systemBleStatus 1 under the same type 2006 as bluetoothOff, so the page tells
         * the two apart by the value.
         */
        override fun bluetoothOn() {
            super.bluetoothOn()
            val any = JSONObject()
            any.put("systemBleStatus", 1)
            sendMessageToTiny(
                getNativeToJsData(
                    2006,
                    "Ble_NativeToJs_SystemBleStatusChange", any
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * Like the other overrides that only call super, this event produces no message for the
         * page.
         */
        override fun onReady(device: BleDevice?) {
            super.onReady(device)
        }

        /**
         * Forwards the library's errorCode with the mac as type 2012.
         */
        override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
            super.onConnectFailed(device, errorCode)
            val any = JSONObject()
            any.put("mac", device?.bleAddress)
            any.put("errorCode", errorCode)
            sendMessageToTiny(
                getNativeToJsData(
                    2012,
                    "Ble_NativeToJs_ConnectFail", any
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * Sent once services are discovered (type 2008), with the same service list that
         * onBleGetServices returns.
         */
        override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
            super.onServicesDiscovered(device, gatt)
            val any = JSONObject()
            any.put("mac", device?.bleAddress)
            any.put("services", getServiceJsonArr(device?.bleAddress))
            sendMessageToTiny(
                getNativeToJsData(
                    2008,
                    "Ble_NativeToJs_DiscoveredService", any
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        override fun onReadSuccess(
            device: BleDevice?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onReadSuccess(device, characteristic)
            // A null characteristic or value sends nothing. Otherwise the bytes go out as a hex
            // string with the uuids of the characteristic and its service.
            characteristic?.value?.also {
                val hex = Conversion.bytes2StrHex(it)
                val any = JSONObject()
                any.put("pkg", hex)
                any.put("chacUuid", characteristic.uuid.toString())
                any.put("mac", device?.bleAddress)
                any.put("serviceUuid", characteristic.service.uuid.toString())
                sendMessageToTiny(
                    getNativeToJsData(
                        2001,
                        "Ble_NativeToJs_OnReadCharacteristic",
                        any
                    ), MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        /**
         * Write results reach the page only through the two callbacks given to
         * BleCommonLockMessage in onBleWriteCharacteristic, not through these overrides.
         */
        override fun onWriteFailed(device: BleDevice?, failed: Int) {
            super.onWriteFailed(device, failed)

        }

        override fun onWriteSuccess(
            device: BleDevice?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onWriteSuccess(device, characteristic)

        }

        override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
            super.onChanged(device, characteristic)
            // Notifications use the same fields as reads but type 2000, so the page separates
            // pushed values from requested reads by type only.
            characteristic?.value?.also {
                val hex = Conversion.bytes2StrHex(it)
                val any = JSONObject()
                any.put("pkg", hex)
                any.put("chacUuid", characteristic.uuid.toString())
                any.put("mac", device?.bleAddress)
                any.put("serviceUuid", characteristic.service.uuid.toString())


                sendMessageToTiny(
                    getNativeToJsData(
                        2000,
                        "Ble_NativeToJs_OnWriteCharacteristicChanged", any
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        /**
         * Descriptor write outcomes are not forwarded to the page.
         */
        override fun onDescWriteSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
            super.onDescWriteSuccess(device, descriptor)
        }

        override fun onDescWriteFailed(device: BleDevice?, status: Int) {
            super.onDescWriteFailed(device, status)
        }

        override fun onDescReadSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
            super.onDescReadSuccess(device, descriptor)
            // Adds descUuid and walks from the descriptor to its characteristic and service to
            // fill in their uuids; a null value sends nothing.
            descriptor?.value?.also {
                val hex = Conversion.bytes2StrHex(it)
                val any = JSONObject()
                any.put("pkg", hex)
                any.put("mac", device?.bleAddress)
                any.put("descUuid", descriptor.uuid.toString())
                any.put("chacUuid", descriptor.characteristic.uuid.toString())
                any.put("serviceUuid", descriptor.characteristic.service.uuid.toString())
                sendMessageToTiny(
                    getNativeToJsData(
                        2002,
                        "Ble_NativeToJs_OnReadDescriptor", any
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        override fun onDescReadFailed(device: BleDevice?, status: Int) {
            super.onDescReadFailed(device, status)
        }

        /**
         * The new mtu goes out as type 2005 whatever the status is, and the status itself is not
         * included.
         */
        override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
            super.onMtuChanged(device, mtu, status)
            val any = JSONObject()
            any.put("mtu", mtu)
            any.put("mac", device?.bleAddress)
            sendMessageToTiny(
                getNativeToJsData(
                    2005,
                    "Ble_NativeToJs_OnMtuChanged", any
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * Read failures and notify results stop here, so the page gets no message when a read or a
         * notify change fails.
         */
        override fun onReadFailed(device: BleDevice?, status: Int) {
            super.onReadFailed(device, status)
        }

        override fun onNotifySuccess(device: BleDevice?) {
            super.onNotifySuccess(device)
        }

        override fun onNotifyFailed(device: BleDevice?, status: Int) {
            super.onNotifyFailed(device, status)
        }

        override fun onNotifyCanceled(device: BleDevice?) {
            super.onNotifyCanceled(device)
        }

        /**
         * Raw scan results are not forwarded here; the page receives discovered devices through
         * the listener added in onCreate.
         */
        override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
            super.onLeScan(device, rssi, scanRecord)
        }

        override fun onParsedData(device: BleDevice?, scanRecord: ScanRecord?) {
            super.onParsedData(device, scanRecord)

        }

        /**
         * Uses the same 1, 3, 2 mapping as onBleDeviceGetInfo; for example, a null device gives 2
         * and a null mac. Sent as type 2007.
         */
        override fun onConnectionChanged(device: BleDevice?) {
            super.onConnectionChanged(device)
            val connectStatus =
                if (device?.isConnected == true) 1 else (if (device?.isConnecting == true) 3 else 2)
            val any = JSONObject()
            any.put("connectStatus", connectStatus)
            any.put("mac", device?.bleAddress)
            sendMessageToTiny(
                getNativeToJsData(
                    2007,
                    "Ble_NativeToJs_ConnectStatusChange", any
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * Must run before any BLE callback can reach this channel, since this is where it
         * registers itself for a mac.
         */
        override fun onCreate() {
            super.onCreate()
            // Only a device with a mac is registered, and the mac is saved so onDestory removes
            // the same one later.
            currentDevice?.macAddress?.let {
                registeredMac = it
                NetApi.addBleCallbackListener(it, this@BleThirdMpaasChannel)
            }
            // This listener and the two below are tied to the wrapper's lifecycle, while the
            // per-mac callback listener is removed by hand in onDestory.
            NetApi.addBleStatusListener(this@BleThirdMpaas.lifecycle) {
                if (it) {
                    bluetoothOn()
                } else {
                    bluetoothOff()
                }
            }
            // Each change in scan state goes out as type 2014, with the same "isScaning" key as
            // the status reply.
            NetApi.addBleScanStatusListener(this@BleThirdMpaas.lifecycle) {
                val any = JSONObject().fluentPut("isScaning", it)
                sendMessageToTiny(
                    getNativeToJsData(
                        2014,
                        "Ble_NativeToJs_ScanStatusCallback", any
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
            // Devices with no name are skipped. The rest are sent as type 2013 only while
            // isSendScanInfo is true, with the advertising bytes as hex under the key "boardcast".
            NetApi.addThirdDiscovertyBleDeviceListener(this@BleThirdMpaas.lifecycle) { device, rssi, scanRecord ->
                device?.bleName?.apply {
                    if (isSendScanInfo) {
                        val any = JSONObject()
                            .fluentPut("mac", device?.bleAddress ?: "")
                            .fluentPut("boardcast", Conversion.bytes2StrHex(scanRecord))
                            .fluentPut("rssi", rssi)
                            .fluentPut("name", device?.bleName ?: "")
                        sendMessageToTiny(
                            getNativeToJsData(
                                2013,
                                "Ble_NativeToJs_ScanCallback", any
                            ),
                            MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                        )
                    }
                }
            }
        }

        override fun onDestory() {
            super.onDestory()
            // This uses the mac that onCreate registered, even if currentDevice has since changed.
            // It removes this channel's callback listener and cancels the library callbacks for
            // that mac.
            registeredMac?.also {
                NetApi.rmBleCallbackListener(it)
                BleHelper.ble.cancelCallback(it)
            }

        }

        /**
         * 点击编辑点
         */
        val onClickEditListener: () -> Unit = {
            SkipUtils.skip(ThirdBleDeviceDetailsFragment(currentDevice))
        }

        /**
         * Wraps every native-to-page message the same way; for example, bluetoothOn produces
         * {"type":2006,"desc":"Ble_NativeToJs_SystemBleStatusChange","data":{"systemBleStatus":1}}.
         */
        fun getNativeToJsData(type: Int, desc: String, data: JSONObject): JSONObject = JSONObject()
            .fluentPut("type", type)
            .fluentPut("desc", desc)
            .fluentPut("data", data)

        /**
         * The title bar gets onClickEditListener, which reads currentDevice at click time, so
         * after a save it opens the device stored by onThirdDeviceSaveDevice.
         */
        override fun getCustomTitleNav(): BaseAbsTitleView {
            return DeviceMpaasTitleView(
                AppInit.context,
                device,
                onClickEditListener,
                false,
                "bianjianniu"
            )
        }
    }
}
