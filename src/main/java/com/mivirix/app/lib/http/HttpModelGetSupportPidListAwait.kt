/*
 * Adapts an awaitable JSON object into the strings of its "list" array; a missing array throws
 * when awaited.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class HttpModelGetSupportPidListAwait(private val awaitSource: IAwait<JSONObject>) : IAwait<List<String>> {


    override suspend fun await(): List<String> {

        return awaitSource.await().getJSONArray("list").toJavaList(String::class.java)

    }
}
