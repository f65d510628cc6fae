package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import rxhttp.IAwait

/**
 * Wraps a request so that its result is read as [R]: a result that is already an R passes as it
 * is; a raw body (String, unless R is String) is read as the {ret, desc, info} envelope, whose info (or info.list, when
 * info is an object and R a list) becomes the R.
 */
inline fun <T, reified R> IAwait<T>.newAwait(): IAwait<R> {
    val type = object : TypeReference<R>() {}.type
    val source = this
    return object : IAwait<R> {
        override suspend fun await(): R {
            val value = source.await()
            if (value !is String || R::class == String::class) return value as R
            var info: Any? = JSON.parseObject(value).let { if (it.containsKey("ret")) it["info"] else it }
            if (info is JSONObject && List::class.java.isAssignableFrom(R::class.java)) info = info["list"]
            return JSON.parseObject(JSON.toJSONString(info), type)
        }
    }
}
