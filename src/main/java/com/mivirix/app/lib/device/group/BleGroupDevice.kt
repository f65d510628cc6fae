/*
 * Turns a BLE group on or off by sending a set-property command for attribute 1 to each
 * SingleBleDevice member through NetApi.bleSender, then mirroring the new state into the
 * repository's stored group property. The open state has two copies: getCheckOpen always reads the
 * stored key "1", while setCheckOpen compares against the private cached field and posts observer
 * notifications only on change. letDeviceOn and letDeviceOff write the repository before assigning
 * checkOpen, and onCreate seeds the cache from storage.
 */
package com.mivirix.app.lib.device.group

import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.message.BleLockMessage

/**
 * 蓝牙群组设备，将多个单设备组成群组
 * @property checkOnline 0离线 1在线
 * @property checkOpen 0关闭 1开启
 */
class BleGroupDevice : GroupDevice() {

    //蓝牙设备不判断信号强度
    override fun getRssi(rssiCallback: (rssi: Int) -> Unit) {

    }

    override fun getDeviceNetType(): DeviceNetType {
        return DeviceNetType.BLE
    }

    private var checkOpenField: Int = 0
    /**
     * Reads storage rather than checkOpenField, so a null deviceId (looked up as ""), a missing
     * record or a missing key all yield 0.
     */
    override fun getCheckOpen(): Int {
            val jsonObject =
                Repository.globalRepository.getGroupDeviceProperty(deviceId ?: "") ?: return 0
            return jsonObject.getInteger("1") ?: 0
        }
        override fun setCheckOpen(value: Int) {
            // The cached field decides what counts as a change: onCreate loading 1 moves it from 0
            // to 1 and notifies, while a second assignment of 1 does nothing.
            if (value != checkOpenField) {
                checkOpenField = value
                openHandler.post {
                    openObverse.notifyObservers(deviceId)
                    onlineObverse.notifyObservers(deviceId)
                }

            }
        }

    override fun getCheckOnline(): Int {
            return 1
        }
        override fun setCheckOnline(value: Int) {
        }


    override fun letDeviceOff() {
        //蓝牙对每个设备发送关闭
        groupDevices?.forEach {
            // Members of other types are skipped without a message.
            if (it is SingleBleDevice) {
                NetApi.bleSender?.sendMessage(
                    BleLockMessage(
                        it.reqCmdToBlePkg(it.getBleToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":0},\"attr\":[1]}")),
                        it.bleDevice, 3
                    )
                )

            }

        }


        // Only an existing record is updated; when none is stored, nothing is created and
        // getCheckOpen keeps returning 0.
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
        groupDevices?.forEach {
            if (it is SingleBleDevice) {
                // Members receive 255 for attribute 1, while the stored group record below gets 1.
                NetApi.bleSender?.sendMessage(
                    BleLockMessage(
                        reqCmdToBlePkg(it.getBleToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":255},\"attr\":[1]}")),
                        it.bleDevice, 3
                    )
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
        checkOpen = open


    }

}
