/*
 * Switches a Zigbee group by sending each ZigBeeDevice member a set-property command for attribute
 * 1 over both the local Wi-Fi path and the server, all under one timestamp tag, then writing the
 * state into the repository's stored group property. Reads of the open state come from that stored
 * key "1", while the private cached field only decides whether setCheckOpen posts open and online
 * notifications. The group reports DeviceNetType.WIFI and is always online.
 */
package com.mivirix.app.lib.device.group

import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.ZigBeeDevice

/**
 * Zigbee群组设备，通过本地WiFi和服务器发送消息
 */
class ZigbeeGroupDevice : GroupDevice() {

    override fun getCheckOnline(): Int {
            return 1
        }
        override fun setCheckOnline(value: Int) {
        }

    /**
     * The callback is never invoked, so callers receive no signal value.
     */
    override fun getRssi(rssiCallback: (rssi: Int) -> Unit) {

    }

    override fun getDeviceNetType(): DeviceNetType {
        return DeviceNetType.WIFI
    }


    /**
     * 开关状态，从保存的群组属性中读取
     */
    private var checkOpenField: Int = 0
    /**
     * Returns 0 when deviceId is null or the record or key is missing; the cached field is not
     * consulted.
     */
    override fun getCheckOpen(): Int {
            val jsonObject =
                Repository.globalRepository.getGroupDeviceProperty(deviceId ?: "") ?: return 0
            return jsonObject.getInteger("1") ?: 0
        }
        override fun setCheckOpen(value: Int) {
            if (value != checkOpenField) {
                checkOpenField = value
                openHandler.post {

                    openObverse.notifyObservers(deviceId)
                    onlineObverse.notifyObservers(deviceId)

                }

            }

        }


    //向每个Zigbee子设备发送关闭
    override fun letDeviceOff() {
        // Shared by the local and server messages for every member in this call.
        val tag = System.currentTimeMillis().toString()
        groupDevices?.forEach {
            // Non-Zigbee members are skipped.
            if (it is ZigBeeDevice) {
                //本地发送的时候 一定要加wifi
                it.sendMessageToWifi(
                    it.getWifiToDeviceSetDevicePropertyCmd3(
                        "{\"data\":{\"1\":0},\"attr\":[1]}",
                        tag
                    ), tag
                )
                //服务器发送的时候 一定要加server
                it.sendMessageToServer(
                    it.getToServerPublish(
                        3,
                        "{\"data\":{\"1\":0},\"attr\":[1]}",
                        tag
                    ), tag
                )

            }

        }

        // Without an existing record nothing is stored, so getCheckOpen keeps returning 0.
        deviceId?.let { it ->
            val jsonObject = Repository.globalRepository.getGroupDeviceProperty(it)
            if (jsonObject != null) {
                jsonObject.put("1", 0)
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!, jsonObject)
            }


        }
        checkOpen = 0
    }

    //向每个Zigbee子设备发送开启
    override fun letDeviceOn() {
        val tag = System.currentTimeMillis().toString()
        groupDevices?.forEach {

            if (it is ZigBeeDevice) {
                // Members get 255 for attribute 1, while the group record below stores 1.
                it.sendMessageToWifi(
                    it.getWifiToDeviceSetDevicePropertyCmd3(
                        "{\"data\":{\"1\":255},\"attr\":[1]}",
                        tag
                    ), tag
                )
                it.sendMessageToServer(
                    it.getToServerPublish(
                        3,
                        "{\"data\":{\"1\":255},\"attr\":[1]}",
                        tag
                    ), tag
                )
            }

        }

        deviceId?.let { it ->
            val jsonObject = Repository.globalRepository.getGroupDeviceProperty(it)
            if (jsonObject != null) {
                jsonObject.put("1", 1)
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!, jsonObject)
            }


        }
        checkOpen = 1
    }

    override fun onCreate() {
        super.onCreate()
        val jsonObject =
            Repository.globalRepository.getGroupDeviceProperty(deviceId ?: "")
        val open = jsonObject?.getInteger("1") ?: 0
        // Runs setCheckOpen: a stored 1 moves the cache from 0 and posts notifications, while a
        // stored 0 or a missing value leaves the cache unchanged and stays silent.
        checkOpen = open
    }

}
