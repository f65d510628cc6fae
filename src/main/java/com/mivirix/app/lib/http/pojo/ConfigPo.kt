/*
 * Holds the answer of the getConfigBy calls. domain starts as an empty DomainDnsPo, so a missing
 * domain shows up as a null suggest.
 */
package com.mivirix.app.lib.http.pojo

class ConfigPo {
    var communityUrl: String? = null
    var communityVersion: String? = null
    var videoShareUrl: String? = null
    var domain: DomainDnsPo = DomainDnsPo()
}
