/*
 * Sends a stored scene's per-endpoint payloads to live devices and maps scene ids to icon
 * resources. sendAllCmdOrder looks up each device endpoint and each group endpoint through
 * DeviceManage, then routes it by net type and class to a BLE, Wi-Fi or Wi-Fi+BLE sender. A
 * group's payload is first written into the global repository, then passed to each member as a new
 * DeviceEndpointItem. The Wi-Fi senders send {"data": payload, "attr": numeric keys} both locally
 * and to the server. Endpoints with an unknown device or an unmatched type are skipped without
 * error.
 */
package com.mivirix.app.lib.utils

import androidx.annotation.DrawableRes

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.http.pojo.SceneNewPo.DeviceEndpointItem
import com.mivirix.app.lib.http.pojo.SceneNewPo.GroupEndpointItem
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.tcp.SnManage

object SceneUtils {


    /**
     * 发送场景命令
     */
    fun sendAllCmdOrder(sceneNewPo: SceneNewPo){
        //遍历所有的单个设备
        ArrayList<DeviceEndpointItem>().also { temp ->
            temp.addAll(sceneNewPo.deviceEndpoint.orEmpty())
        }.forEach{
            // An id not known to DeviceManage returns from the let block only, so the loop goes on
            // to the next endpoint.
            DeviceManage.findDeviceById(it.deviceId).let { device->
                if (device == null){
                    return@let
                }
                sendDeviceScenePayload(device,it)
            }
        }
        //遍历所有设备组
        ArrayList<GroupEndpointItem>().also { temp ->
            temp.addAll(sceneNewPo.deviceGroupEndpoint.orEmpty())
        }.forEach {
            // A group endpoint is used only if its id resolves to a GroupDevice; any other device
            // with that id is skipped.
            DeviceManage.findDeviceById(it.groupId).let { device ->
                if (device == null || device !is GroupDevice){
                    return@let
                }
                sendGroupScenePayload(device,it)
            }
        }
    }

    /**
     * The reported net type and the concrete class must both match for a branch to fire; for
     * example, a SingleBleDevice reporting WIFI matches no branch and nothing is sent.
     */
    fun sendDeviceScenePayload(device:Device,point:DeviceEndpointItem){
        when{
            device.deviceNetType == DeviceNetType.BLE && device is SingleBleDevice -> {
                sendBlePayload(device,point)
            }
            device.deviceNetType == DeviceNetType.WIFI_BLE && device is WifiBleDevice -> {
                sendWifiBlePayload(device,point)
            }
            device.deviceNetType == DeviceNetType.WIFI && device is SingleWifiDevice -> {
                sendWifiPayload(device,point)
            }
        }
    }

    /**
     * The group's stored properties are updated from the payload before any command goes out, so
     * this write happens even when the group is neither BLE nor Wi-Fi and no member is contacted.
     */
    fun sendGroupScenePayload(device: GroupDevice, point: GroupEndpointItem){
        //把配置写进去设备组
        Repository.getGlobalRepository().setGroupDeviceProperty(device.deviceId!!,JSONObject.parseObject(point.noEscapePayload))
        when{
            device is BleGroupDevice -> sendBleGroupPayload(device,point)
            device is WifiGroupDevice -> sendWifiGroupPayload(device,point)
        }
    }

    fun sendWifiGroupPayload(device: WifiGroupDevice,point:GroupEndpointItem){
        device.groupDevices.forEach {
            // Each member gets a new endpoint with the group's raw payload and the member's own
            // id, so the per-device senders can be reused unchanged.
            DeviceEndpointItem().also { item ->
                item.payload = point.payload
                item.deviceId = it.deviceId
                when{
                    it is WifiBleDevice -> sendWifiBlePayload(it,item)
                    it is SingleWifiDevice -> sendWifiPayload(it,item)
                }
            }
        }
    }

    fun sendBleGroupPayload(device: BleGroupDevice, point:GroupEndpointItem){
        device.groupDevices.forEach {
            DeviceEndpointItem().also { item ->
                item.payload = point.payload
                item.deviceId = it.deviceId
                // Only plain BLE members are sent to; Wi-Fi or Wi-Fi+BLE members of a BLE group
                // are skipped.
                if (it is SingleBleDevice && it.deviceNetType == DeviceNetType.BLE){
                    sendBlePayload(it,item)
                }
            }
        }
    }

    /**
     * Wraps the payload as {"data": payload} with no attr list and hands it to the BLE sender; if
     * getBleSender() returns null, the safe call drops the message.
     */
    fun sendBlePayload(device:SingleBleDevice,point: DeviceEndpointItem){
        JSONObject().also { data ->
            data.fluentPut("data", JSONObject.parseObject(point.noEscapePayload()))
            NetApi.getBleSender()?.sendMessage(BleLockMessage(device.reqCmdToBlePkg(device.getBleToDeviceSetDevicePropertyCmd3(data.toString())),device.bleDevice,3))
        }
    }

    fun sendWifiBlePayload(device:WifiBleDevice,point: DeviceEndpointItem){
        // If the payload parses to null, nothing is sent.
        JSONObject.parseObject(point.noEscapePayload()) ?: return
        // attr holds the payload keys that parse as integers; for example,
        // {"1":true,"20":5,"mode":"x"} gives attr [1, 20], and "mode" appears only inside data.
        JSONObject().also { data -> data.fluentPut("data", JSONObject.parseObject(point.noEscapePayload())) }
            .also { data ->
                val json = JSONObject.parseObject(point.noEscapePayload())
                //data添加attr属性
                data.fluentPut("attr",json.keys.mapNotNull { it.toIntOrNull() }.toTypedArray())
            }.also { data ->
                val sn = SnManage.createSn()
                // One sequence number is created per send and shared by the local Wi-Fi message
                // and the server publish, so both copies carry the same sn.
                device.sendMessageToWifi(device.getWifiToDeviceSetDevicePropertyCmd3(data.toString(),sn),sn)
                device.sendMessageToServer(device.getToServerPublish(3,data.toString(),sn),sn)
            }
    }

    /**
     * Same steps as sendWifiBlePayload, here for a Wi-Fi-only device.
     */
    fun sendWifiPayload(device:SingleWifiDevice,point: DeviceEndpointItem){
        JSONObject.parseObject(point.noEscapePayload()) ?: return
        JSONObject().also { data -> data.fluentPut("data", JSONObject.parseObject(point.noEscapePayload())) }
            .also { data ->
                val json = JSONObject.parseObject(point.noEscapePayload())
                //data添加attr属性
                data.fluentPut("attr",json.keys.mapNotNull { it.toIntOrNull() }.toTypedArray())
            }.also { data ->
                val sn = SnManage.createSn()
                device.sendMessageToWifi(device.getWifiToDeviceSetDevicePropertyCmd3(data.toString(),sn),sn)
                device.sendMessageToServer(device.getToServerPublish(3,data.toString(),sn),sn)
            }
    }

    @DrawableRes
    fun getSceneRes(id:String): Int {
        // Ids "1" to "16" each map to their own icon; any other string, empty or non-numeric
        // included, falls back to the "16" icon.
        return when(id){
            "1" -> R.mipmap.scene_cj_item1
            "2" -> R.mipmap.scene_cj_item2
            "3" -> R.mipmap.scene_cj_item3
            "4" -> R.mipmap.scene_cj_item4
            "5" -> R.mipmap.scene_cj_item5
            "6" -> R.mipmap.scene_cj_item6
            "7" -> R.mipmap.scene_cj_item7
            "8" -> R.mipmap.scene_cj_item8
            "9" -> R.mipmap.scene_cj_item9
            "10" -> R.mipmap.scene_cj_item10
            "11" -> R.mipmap.scene_cj_item11
            "12" -> R.mipmap.scene_cj_item12
            "13" -> R.mipmap.scene_cj_item13
            "14" -> R.mipmap.scene_cj_item14
            "15" -> R.mipmap.scene_cj_item15
            "16" -> R.mipmap.scene_cj_item16
            else -> R.mipmap.scene_cj_item16
        }
    }

    @DrawableRes
    fun getAppWidgetSceneRes(id:String):Int{
        // Same id rule as getSceneRes but returns the app-widget icon; unknown ids also get the
        // "16" one.
        return when(id){
            "1" -> R.mipmap.item_appwidget_1
            "2" -> R.mipmap.item_appwidget_2
            "3" -> R.mipmap.item_appwidget_3
            "4" -> R.mipmap.item_appwidget_4
            "5" -> R.mipmap.item_appwidget_5
            "6" -> R.mipmap.item_appwidget_6
            "7" -> R.mipmap.item_appwidget_7
            "8" -> R.mipmap.item_appwidget_8
            "9" -> R.mipmap.item_appwidget_9
            "10" -> R.mipmap.item_appwidget_10
            "11" -> R.mipmap.item_appwidget_11
            "12" -> R.mipmap.item_appwidget_12
            "13" -> R.mipmap.item_appwidget_13
            "14" -> R.mipmap.item_appwidget_14
            "15" -> R.mipmap.item_appwidget_15
            "16" -> R.mipmap.item_appwidget_16
            else -> R.mipmap.item_appwidget_16
        }
    }

}
