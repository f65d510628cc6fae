/*
 * Turns the awaited JSON object into a UserDevicesPo, filling the bound and shared device lists
 * from its "bind" and "share" sections.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.UserDevicesPo
import rxhttp.IAwait

class HttpModelGetUserDeviceListAwait(private val awaitSource: IAwait<JSONObject>) :
    IAwait<UserDevicesPo> {


    override suspend fun await(): UserDevicesPo {

        val obj = awaitSource.await()

        val po = UserDevicesPo()

        // Each section is optional: a missing object, array or conversion result leaves that field
        // at its UserDevicesPo default.
        obj.getJSONObject("bind")?.getJSONArray("list")?.let {
            it.toJavaList(UserDevicesPo.DevicePo::class.java)?.let { list -> po.bindDevices = list }
        }
        obj.getJSONObject("share")?.getJSONArray("list")?.let {
            it.toJavaList(UserDevicesPo.DevicePo::class.java)?.let { list -> po.shareDevices = list }
        }


        return po
    }

}
