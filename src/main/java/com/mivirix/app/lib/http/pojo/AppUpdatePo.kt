/*
 * Holds the answer of getAppVersionInfo; versionCode reads 0 when absent.
 */
package com.mivirix.app.lib.http.pojo

class AppUpdatePo {
    var versionCode: Int = 0
    var version: String? = null
    var desc: String? = null
    var downloadUrl: String? = null
}
