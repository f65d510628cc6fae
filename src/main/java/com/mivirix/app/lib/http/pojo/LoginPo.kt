package com.mivirix.app.lib.http.pojo

class LoginPo {
    var uid: Long? = null
    var token: String = ""
    var avatar: String? = null
    var nickname: String? = null
    var countryNumberCode: String? = null
    /** set for a login that has no account of its own (WeChat code login) */
    var isTempLogin: Boolean = false
}
