/*
 * Scales up to twelve microphone samples into byte-sized levels and packs them as a hex string in
 * attribute 21. It sends that string to the current device over local Wi-Fi and through the
 * server. Sending uses the same 300 ms throttle held in channelImpl.time, and it happens only when
 * the array has more than twelve entries.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.lan.tcp.SnManage

/**
 * 采样
 */
internal class MicrophoneSampleHandler(
    private val channelImpl: WifiBleMpaas.MpaasChannelImpl,
    private val wifiBleMpaas: WifiBleMpaas
) : (IntArray) -> Unit{

    override fun invoke(data: IntArray) {
        val now = System.currentTimeMillis()
        val newData: MutableList<Int?> =
            ArrayList<Int?>()
        for (i in data.indices) {
            if (i < 12) {
                // Each sample is divided by 300 and kept between 0 and 255, and results under 10
                // are set to zero, so 90000 gives 255 and 2400 gives 0.
                var tempData = data[i] / 300
                if (tempData > 255) {
                    tempData = 255
                }
                if (tempData < 10) {
                    tempData = 0
                }
                newData.add(tempData)
            } else if (now - channelImpl.time >= 300) {
                // The value now was read before the loop, so setting time here makes every later
                // index fail the check, and at most one message is sent per call.
                channelImpl.time = System.currentTimeMillis()
                val publishSn = SnManage.createSn()

                var tem = ""
                for (j in newData.indices) {
                    tem = tem + Conversion.intToHexStr(newData[j]!!, 2)
                }
                val attrList: MutableList<Int?> =
                    ArrayList<Int?>()
                attrList.add(21)
                val dataObj: JSONObject = JSONObject()
                dataObj.put("attr", attrList)
                dataObj.put("data", JSONObject.parseObject("{\"21\": \"$tem\"}"))
                val msgBody: String = dataObj.toString()
                val device = wifiBleMpaas.currentDevice
                if (null != device) {
                    channelImpl.sendDataToWifi(
                        device
                            .getWifiToDeviceSetDevicePropertyCmd3(msgBody, publishSn),
                        device.localhostTcpIpAddress,
                        device.localhostTcpPort,
                        publishSn
                    )
                    channelImpl.sendDataToNet(
                        device
                            .getToServerPublish(3, msgBody, publishSn),
                        device.serverTcpIpAddress,
                        device.serverITcpPort,
                        publishSn
                    )
                }
            }
        }
    }

}
