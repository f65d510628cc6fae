/*
 * Switches a Wi-Fi group by sending each WifiBleDevice or SingleWifiDevice member a set-property
 * command for attribute 1 twice, once over the local Wi-Fi path and once as a server publish, then
 * recording the state in the repository's stored group property. getCheckOpen reads key "1" from
 * storage, whereas setCheckOpen compares against a private cached field and posts open and online
 * notifications to openHandler only when the value differs. The on and off methods write storage
 * first and assign checkOpen last, and onCreate seeds the cache from storage.
 */
package com.mivirix.app.lib.device.group

import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice

/**
 * WiFi连接的群组设备
 * WiFi连接的群组设备有本地和网络两种连接方式，而承载的设备又分别存在不同的连接方式和地址，
 * 所以发送消息是需要去判断每个设备发送类型，然后发送不同的类型消息
 */
class WifiGroupDevice : GroupDevice() {

    override fun getCheckOnline(): Int {
            // Online state is fixed at 1 and assigned values are dropped.
            return 1
        }
        override fun setCheckOnline(value: Int) {
        }

    //WiFi不判断信号强度
    override fun getRssi(rssiCallback: (rssi: Int) -> Unit) {

    }

    override fun getDeviceNetType(): DeviceNetType {
        return DeviceNetType.WIFI
    }

    private var checkOpenField: Int = 0
    override fun getCheckOpen(): Int {
            // A null deviceId is looked up as "", and an absent record or key reads as 0.
            val jsonObject =
                Repository.globalRepository.getGroupDeviceProperty(deviceId ?: "") ?: return 0
            return jsonObject.getInteger("1") ?: 0
        }
        override fun setCheckOpen(value: Int) {
            // Example: with the cache at 0, assigning 1 notifies once; assigning 1 again is
            // ignored.
            if (value != checkOpenField) {
                checkOpenField = value
                openHandler.post {

                    openObverse.notifyObservers(deviceId)
                    onlineObverse.notifyObservers(deviceId)

                }

            }

        }



    override fun letDeviceOff() {
        // One millisecond timestamp tags every local and server message of this call, so all
        // members share the same tag.
        val tag = System.currentTimeMillis().toString()
        groupDevices?.forEach {

            // Both branches send the same pair of messages; members matching neither type receive
            // nothing.
            if (it is WifiBleDevice) {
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

            } else if (it is SingleWifiDevice) {
                it.sendMessageToWifi(
                    it.getWifiToDeviceSetDevicePropertyCmd3(
                        "{\"data\":{\"1\":0},\"attr\":[1]}",
                        tag
                    ), tag
                )
                it.sendMessageToServer(
                    it.getToServerPublish(
                        3,
                        "{\"data\":{\"1\":0},\"attr\":[1]}",
                        tag
                    ), tag
                )

            }

        }

        // Only an existing record is updated; without one the stored state, and so getCheckOpen,
        // stays 0.
        deviceId?.let { it ->
            val jsonObject = Repository.globalRepository.getGroupDeviceProperty(it)
            if (jsonObject != null) {
                jsonObject.put("1", 0)
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!, jsonObject)
            }


        }
        checkOpen = 0
    }

    override fun letDeviceOn() {
        val tag = System.currentTimeMillis().toString()
        groupDevices?.forEach {

            // Turning on sends 255 for attribute 1 to members, but 1 is what gets stored for the
            // group.
            if (it is WifiBleDevice) {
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
            } else if (it is SingleWifiDevice) {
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
        // Goes through setCheckOpen, so a stored 1 posts notifications at creation and a stored 0
        // does not.
        checkOpen = open
    }
}
