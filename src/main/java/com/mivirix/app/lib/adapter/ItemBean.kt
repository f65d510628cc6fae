package com.mivirix.app.lib.adapter

/** One entry of the horizontal service strip: icon and title resources, and the id clicks report. */
data class ItemBean(val icon: Int, val title: Int, val flagBit: Int)
