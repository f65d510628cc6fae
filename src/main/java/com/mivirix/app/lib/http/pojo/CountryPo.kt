/*
 * Carries getCountryList's entries along with guessCountryNumberCode. getDefaultCountry builds a
 * new entry on every call, so a caller can change it without affecting others.
 */
package com.mivirix.app.lib.http.pojo

class CountryPo {
    companion object {
        /** The country shown before the server's list arrives: the United States. */
        fun getDefaultCountry() = CountryPoInfoPo().apply {
            name = "United States"
            // nameEn and showName copy name, so whichever field a screen reads shows the same
            // text.
            nameEn = name
            showName = name
            twoChar = "US"
            numberCode = "1"
        }
    }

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
        /**
         * twoChar and numberCode default to empty strings, not null.
         */
        var twoChar: String = ""
        var numberCode: String = ""
        var areaCode: String? = null
    }
}
