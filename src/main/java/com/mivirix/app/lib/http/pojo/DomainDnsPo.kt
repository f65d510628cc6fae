package com.mivirix.app.lib.http.pojo

/** The suggested API domain. */
class DomainDnsPo {
    var suggest: String? = null
}
