package com.mivirix.app.ui.cview

import android.content.Context
import android.util.AttributeSet
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * The app's video player view: the standard player without controls of its own (the video page draws
 * its own play button, progress bar and loading mark over it).
 */
class CozyLifeVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StandardGSYVideoPlayer(context, attrs)
