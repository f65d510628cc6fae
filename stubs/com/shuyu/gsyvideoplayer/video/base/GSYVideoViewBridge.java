// Stand-in for GSYVideoPlayer's GSYVideoViewBridge: the playing state and play/pause of a player.
package com.shuyu.gsyvideoplayer.video.base;

public interface GSYVideoViewBridge {
    boolean isPlaying();

    void start();

    void pause();
}
