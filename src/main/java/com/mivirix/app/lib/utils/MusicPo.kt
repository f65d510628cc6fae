package com.mivirix.app.lib.utils

/** One audio file of the media store, as StoreUtils reads it and the panels get it as JSON. */
class MusicPo {
    var id: String? = null
    var name: String? = null
    /** Seconds. */
    var duration: Int = 0
    var fileUrl: String? = null
    var artist: String? = null
    var size: Long = 0
}
