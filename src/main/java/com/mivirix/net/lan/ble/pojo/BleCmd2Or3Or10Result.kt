/*
 * Holds a property map from a command result; msg serialises it with toJson, reparses it with
 * fastjson and wraps it under "data".
 */
package com.mivirix.net.lan.ble.pojo

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.common.utils.toJson

class BleCmd2Or3Or10Result : BleCmdResult() {
    var propertys :Map<String,Any >? = null //开放属性

    val msg: JSONObject get() {
        return JSONObject().apply {
            val data = JSON.parseObject(this@BleCmd2Or3Or10Result.propertys?.toJson())
            put("data",data)
        }

    }

}
