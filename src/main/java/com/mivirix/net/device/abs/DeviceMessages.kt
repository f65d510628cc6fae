package com.mivirix.net.device.abs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.net.api.NetApi

/**
 * The messages a device builds: for the device on the LAN, for the cloud relay and for its
 * mini-program. Written in Kotlin so that callers may name and leave out arguments; Device extends it.
 */
abstract class DeviceMessages {

    private val self: Device get() = this as Device

    /** A device command: {"cmd":N,"pv":pv,"sn":sn,"msg":{..}}. */
    open fun getWifiCmdOrder(cmd: Int, msg: String, sn: String = System.currentTimeMillis().toString(), pv: Int = 0): String =
        JSONObject(true).fluentPut("cmd", cmd).fluentPut("pv", pv).fluentPut("sn", sn)
            .fluentPut("msg", JSON.parse(msg.ifBlank { "{}" })).toJSONString()

    /** A device command wrapped for the cloud relay, which hands "message" on to the device "did". */
    open fun getToServerPublish(cmd: Int, msg: String, sn: String = System.currentTimeMillis().toString()): String =
        JSONObject(true).fluentPut("type", "publish").fluentPut("did", self.deviceId).fluentPut("uid", NetApi.userId)
            .fluentPut("sn", sn).fluentPut("message", getWifiCmdOrder(cmd, msg, sn)).toJSONString()

    /** A message to the mini-program: the device's answer [res] to [cmd], or -1 for none, with [data] as msg. */
    open fun getToTinyParams(res: Int, data: String, cmd: Int = res): String? =
        JSONObject(true).fluentPut("cmd", cmd).fluentPut("res", res).fluentPut("did", self.deviceId)
            .fluentPut("sn", System.currentTimeMillis().toString()).fluentPut("msg", JSON.parse(data.ifBlank { "{}" }))
            .toJSONString()

    open fun getToTinyParmsCmd10(data: String): String = getToTinyParams(10, data)!!

    /** The query string a mini-program opens with. */
    open fun getToTinyOpenParams(token: String, lang: String, dpids: List<Int>): String =
        "pid=${self.produceId}&deviceId=${self.deviceId}&deviceName=${self.deviceName}&mac=${self.macAddress}" +
            "&netType=${DeviceNetType.toStr(self.deviceNetType)}&online=${self.checkOnline}&dpids=${dpids.joinToString(",")}" +
            "&token=$token&lang=$lang&domain=${NetApi.tinyDomain}"

    /** A server push (cmd 4) carries the device's new state: attribute "1" is its power. */
    open fun updateDeviceState4Cmd(json: JSONObject?) {
        json?.getJSONObject("msg")?.getJSONObject("data")?.getInteger("1")?.let { self.checkOpen = it }
    }
}
