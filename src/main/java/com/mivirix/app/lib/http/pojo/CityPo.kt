package com.mivirix.app.lib.http.pojo

/** A city; id -1 marks a letter header row. */
class CityPo {
    var id: Int = 0
    var first: String? = null
    var name: String? = null
    var nameEn: String? = null
    var nameEs: String? = null
    var nameHk: String? = null
    var nameTw: String? = null
    var nameZh: String? = null
    var locationId: String? = null
}
