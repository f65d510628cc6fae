/*
 * One video entry: counts, ids and isLike start at 0, title, description and channel start empty,
 * and thumbnail and path start as null.
 */
package com.mivirix.app.lib.http.pojo

class VideoModel {
    var videoId: Int = 0
    var videoTitle: String = ""
    var videoThumbnail: String? = null
    var videoDesc: String = ""
    var videoPath: String? = null
    var videoLikeCount: Int = 0
    var videoShareCount: Int = 0
    var isLike: Int = 0
    var channel: String = ""
    var channelId: Int = 0
}
