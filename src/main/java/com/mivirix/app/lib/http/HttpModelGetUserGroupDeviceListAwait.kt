/*
 * Turns the awaited JSON object into a UserDevicesPo that holds four lists: bound devices, shared
 * devices, bound device groups and shared device groups.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.UserDevicesPo
import rxhttp.IAwait

class HttpModelGetUserGroupDeviceListAwait(private val awaitSource: IAwait<JSONObject>) :
    IAwait<UserDevicesPo> {


    override suspend fun await(): UserDevicesPo {
        val obj = awaitSource.await()

        val po = UserDevicesPo()

        // Each section is read on its own with safe calls, so an absent object or "list" array
        // keeps that field's default instead of failing.
        obj.getJSONObject("device_bind")?.getJSONArray("list")?.let {
            it.toJavaList(UserDevicesPo.DevicePo::class.java)?.let { list -> po.bindDevices = list }
        }
        obj.getJSONObject("device_share")?.getJSONArray("list")?.let {
            it.toJavaList(UserDevicesPo.DevicePo::class.java)?.let { list -> po.shareDevices = list }
        }

        // The group sections map their entries to DeviceGroupPo rather than DevicePo and fill
        // groupDevices and shareGroupDevices.
        obj.getJSONObject("device_group_bind")?.getJSONArray("list")?.let {
            it.toJavaList(UserDevicesPo.DeviceGroupPo::class.java)?.let { list -> po.groupDevices = list }
        }

        obj.getJSONObject("device_group_share")?.getJSONArray("list")?.let {
            it.toJavaList(UserDevicesPo.DeviceGroupPo::class.java)?.let { list -> po.shareGroupDevices = list }
        }
        return po
    }

}
