/*
 * Converts the awaited JSON object into a UserInfoPo, with fastjson mapping matching keys onto its
 * fields.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.UserInfoPo
import rxhttp.IAwait

class HttpModelGetUserInfoAwait(private val awaitSource: IAwait<JSONObject>) :
    IAwait<UserInfoPo> {


    override suspend fun await(): UserInfoPo {
        return awaitSource.await().toJavaObject(UserInfoPo::class.java)
    }

}
