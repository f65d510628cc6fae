package com.mivirix.app.lib.http.pojo

/** The cloud envelope {ret, desc, info}; ret "1" is success. */
class HttpResult<T> {
    var ret: String = ""
    var desc: String = ""
    var info: T? = null
}
