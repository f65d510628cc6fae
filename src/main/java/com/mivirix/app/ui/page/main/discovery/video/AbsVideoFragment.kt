package com.mivirix.app.ui.page.main.discovery.video

import com.mivirix.app.ui.base.BaseVmFragment
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack

/**
 * Base of a page that plays one video: it is the player's callback, and a page overrides the events it
 * shows (preparing, prepared, error).
 */
abstract class AbsVideoFragment : BaseVmFragment(), VideoAllCallBack {

    override fun onStartPrepared(url: String?, vararg objects: Any?) {}

    override fun onPrepared(url: String?, vararg objects: Any?) {}

    override fun onPlayError(url: String?, vararg objects: Any?) {}
}
