// Stand-in for GSYVideoPlayer's GSYStateUiListener: each new CURRENT_STATE_* of the player.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYStateUiListener {
    void onStateChanged(int state);
}
