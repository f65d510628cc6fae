/*
 * Small string helpers: query string parsing, hex byte-order reversal and IPv4 address format
 * checking.
 */
package com.mivirix.common.utils

object TextUtils {

    /**
     * 将查询参数解析为Map
     * @param query String 原参数
     * @return Map 返回结果
     */
    fun paramsToMap(query: String, ip: String, port: Int): Map<String, String> {
        // Keeps insertion order; a repeated key overwrites its value in place. "a=1&b&c=2=3"
        // yields only {a=1}, since pieces without exactly one "=" are dropped; "" yields an empty
        // map.
        val params: MutableMap<String, String> = LinkedHashMap()
        if (query != "") {
            val prefArr = query.split("&")
            for (aPrefArr in prefArr) {
                val pref = aPrefArr.split("=")
                if (pref.size == 2) {
                    params[pref[0]] = pref[1]
                }
            }
        }
        return params
    }

    fun strLitHexToBig(hex: String): String? {
        if (hex.length % 2 != 0) return null
        val stringBuilder = StringBuilder()
        // Walks byte pairs from the end: "A1B2C3" becomes "C3:B2:A1:", with a trailing colon; odd
        // length gives null and "" gives "".
        for (i in hex.length - 1 downTo 1 step 2) {
            stringBuilder.append(hex[i - 1])
            stringBuilder.append(hex[i])
            stringBuilder.append(":")
        }
        return stringBuilder.toString()
    }

    fun ipCheck(text: String?): Boolean {
        return if (text != null && text.isNotEmpty()) {
            val regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\$"
            text.matches(regex.toRegex())
        } else {
            false
        }
    }
}
