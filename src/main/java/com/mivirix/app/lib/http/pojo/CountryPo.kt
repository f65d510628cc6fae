package com.mivirix.app.lib.http.pojo

class CountryPo {
    var list: MutableList<CountryPoInfoPo> = arrayListOf()
    var guessCountryNumberCode: String? = null

    class CountryPoInfoPo {
        var id: Int = 0
        var name: String? = null
        var nameEn: String? = null
        var nameEs: String? = null
        var nameHk: String? = null
        var nameTw: String? = null
        var nameZh: String? = null
        var showName: String? = null
        var twoChar: String = ""
        var numberCode: String? = null
        var areaCode: String? = null
    }
}
