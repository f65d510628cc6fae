package com.mivirix.app.lib.http.pojo

class AgreementPo {
    var termUrl: String? = null
    var privacyUrl: String? = null
    var termVersion: String = ""
    var privacyVersion: String = ""
    /** true for the built-in default, never sent by the server */
    var isLocal: Boolean = false
}
