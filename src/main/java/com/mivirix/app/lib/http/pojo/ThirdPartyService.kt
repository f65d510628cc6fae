package com.mivirix.app.lib.http.pojo

/** A third-party service row; flagBit tells which link it is. */
class ThirdPartyService(val icon: Int, val name: String, val flagBit: Int)
