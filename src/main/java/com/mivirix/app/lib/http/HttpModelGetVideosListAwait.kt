/*
 * Parses an awaited raw JSON string and returns the VideoModel list nested at info.list.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.VideoModel
import rxhttp.IAwait

class HttpModelGetVideosListAwait(private val awaitSource: IAwait<String>) :
    IAwait<List<VideoModel>> {


    override suspend fun await(): List<VideoModel> {
        // Nothing here checks for null, so a missing "info" object or "list" array throws when
        // awaited.
        return JSONObject.parseObject(awaitSource.await()).getJSONObject("info")
            .getJSONArray("list").toJavaList(VideoModel::class.java)
    }

}
