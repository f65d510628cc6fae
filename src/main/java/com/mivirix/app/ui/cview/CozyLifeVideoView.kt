package com.mivirix.app.ui.cview

import android.content.Context
import android.util.AttributeSet
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * The app's video player view: the standard player without controls of its own (the video page draws
 * its own play button, progress bar and loading mark over it). Its states are the player's.
 */
class CozyLifeVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StandardGSYVideoPlayer(context, attrs) {

    companion object {
        const val CURRENT_STATE_NORMAL = StandardGSYVideoPlayer.CURRENT_STATE_NORMAL
        const val CURRENT_STATE_PREPAREING = StandardGSYVideoPlayer.CURRENT_STATE_PREPAREING
        const val CURRENT_STATE_PLAYING = StandardGSYVideoPlayer.CURRENT_STATE_PLAYING
        const val CURRENT_STATE_PLAYING_BUFFERING_START = StandardGSYVideoPlayer.CURRENT_STATE_PLAYING_BUFFERING_START
        const val CURRENT_STATE_PAUSE = StandardGSYVideoPlayer.CURRENT_STATE_PAUSE
        const val CURRENT_STATE_ERROR = StandardGSYVideoPlayer.CURRENT_STATE_ERROR
    }
}
