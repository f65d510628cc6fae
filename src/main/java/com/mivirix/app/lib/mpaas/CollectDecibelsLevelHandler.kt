/*
 * Turns one decibel reading into a device property update and sends the same body to the current
 * device twice, over the local Wi-Fi link and through the server, under one sequence number.
 * Readings that arrive within 300 ms of the last send are dropped, and that timing is kept in the
 * shared channelImpl.time field.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.mivirix.net.lan.tcp.SnManage

/**
 * 描述：采集分贝
 */
internal class CollectDecibelsLevelHandler(
    private val channelImpl: WifiBleMpaas.MpaasChannelImpl,
    private val wifiBleMpaas: WifiBleMpaas
): (Int) -> Unit{
    override fun invoke(decibels: Int) {
        if (System.currentTimeMillis() - channelImpl.time >= 300) {
            // The timestamp is updated before the device check, so a reading with no current
            // device still blocks the next 300 ms.
            channelImpl.time = System.currentTimeMillis()
            val publishSn = SnManage.createSn()
            val attrList: MutableList<Int?> =
                ArrayList<Int?>()
            // Attributes 2 to 6 match the keys of the data object below, and only attribute 5
            // varies because it carries the angle.
            attrList.add(2)
            attrList.add(3)
            attrList.add(4)
            attrList.add(5)
            attrList.add(6)

            // Maps decibels to an angle, e.g. 80 dB gives (80 - 30) * 3.6 = 180. The angle is
            // kept between 0 and 360, so readings below 30 dB give 0.
            var angle = (((decibels - 30) * 3.6).toInt()).coerceAtLeast(0)
            if (angle > 360) {
                angle = 360
            }
            val dataObj: JSONObject = JSONObject()
            dataObj.put("attr", attrList)
            dataObj.put(
                "data",
                JSONObject.parseObject("{2: 0, 3: 65535, 4:500, 5: $angle, 6: 1000}")
            )
            val msgBody: String = dataObj.toString()

            val device = wifiBleMpaas.currentDevice
            // Without a current device, nothing is sent for this reading.
            if (null != device) {
                channelImpl.sendDataToWifi(
                    device
                        .getWifiToDeviceSetDevicePropertyCmd3(msgBody, publishSn),
                    device.localhostTcpIpAddress,
                    device.localhostTcpPort, publishSn
                )
                channelImpl
                    .sendDataToNet(
                        device
                            .getToServerPublish(3, msgBody, publishSn),
                        device.serverTcpIpAddress,
                        device.serverITcpPort, publishSn
                    )
            }
        }
    }

}
