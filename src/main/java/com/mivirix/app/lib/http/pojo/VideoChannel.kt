/*
 * One video channel, with a nullable id and name that stay null until set.
 */
package com.mivirix.app.lib.http.pojo

class VideoChannel {
    var channelId: Long? = null
    var channelName: String? = null
}
