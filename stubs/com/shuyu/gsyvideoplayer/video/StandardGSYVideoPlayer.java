// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer.video): plays a url with
// android.media.MediaPlayer on a TextureView and reports states, progress and events.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

public class StandardGSYVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private final TextureView texture;
    private MediaPlayer player;
    private Surface surface;
    private boolean prepared, looping, startAfterPrepared = true, autoFullWithSize;
    private int state = CURRENT_STATE_NORMAL, buffered;
    private String url, title;
    private VideoAllCallBack callBack;
    private GSYVideoProgressListener progressListener;
    private GSYStateUiListener stateUiListener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player == null || !prepared) return;
            int duration = player.getDuration(), position = player.getCurrentPosition();
            if (progressListener != null && duration > 0) {
                progressListener.onProgress((int) (position * 100L / duration), buffered, position, duration);
            }
            if (state == CURRENT_STATE_PLAYING) postDelayed(this, 300);
        }
    };

    private final GSYVideoViewBridge bridge = new GSYVideoViewBridge() {
        @Override
        public boolean isPlaying() { return player != null && prepared && player.isPlaying(); }

        @Override
        public void start() {
            if (player == null || !prepared) return;
            player.start();
            setState(CURRENT_STATE_PLAYING);
        }

        @Override
        public void pause() {
            if (player == null || !prepared) return;
            player.pause();
            setState(CURRENT_STATE_PAUSE);
        }
    };

    public StandardGSYVideoPlayer(Context context) { this(context, null); }

    /**
     * Only a full-size TextureView is added, with no control layout. StandardGSYVideoPlayer also
     * inflates a start button, seek bar and title bar. So here the player has no controls of its
     * own, and the title passed to setUp appears nowhere on screen.
     */
    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * The cacheWithPlay flag is ignored, so nothing is ever cached. GSYVideoPlayer caches the
     * video while it plays when this flag is true.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        release();
        this.url = url;
        this.title = title;
        return true;
    }

    public void startPlayLogic() {
        release();
        player = new MediaPlayer();
        player.setLooping(looping);
        if (surface != null) player.setSurface(surface);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (callBack != null) callBack.onPrepared(url, title);
            if (startAfterPrepared) bridge.start();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> buffered = percent);
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setState(CURRENT_STATE_PLAYING_BUFFERING_START);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setState(mp.isPlaying() ? CURRENT_STATE_PLAYING : CURRENT_STATE_PAUSE);
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, w, h) -> fit(w, h));
        player.setOnCompletionListener(mp -> { if (!looping) setState(CURRENT_STATE_AUTO_COMPLETE); });
        player.setOnErrorListener((mp, what, extra) -> { error(); return true; });
        setState(CURRENT_STATE_PREPAREING);
        if (callBack != null) callBack.onStartPrepared(url, title);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            error();
        }
    }

    private void error() {
        setState(CURRENT_STATE_ERROR);
        if (callBack != null) callBack.onPlayError(url, title);
    }

    /** Scales the picture to fit the view keeping its aspect when auto full size is on. */
    private void fit(int w, int h) {
        // The library uses autoFullWithSize to pick portrait or landscape full screen from the
        // video's size. This stub has no full screen and uses the flag only to shrink the picture
        // to fit inside this view.
        if (!autoFullWithSize || w == 0 || h == 0 || getWidth() == 0) return;
        float scale = Math.min(getWidth() / (float) w, getHeight() / (float) h);
        texture.setLayoutParams(new LayoutParams((int) (w * scale), (int) (h * scale), Gravity.CENTER));
    }

    private void setState(int newState) {
        state = newState;
        if (newState == CURRENT_STATE_PLAYING) { removeCallbacks(ticker); post(ticker); }
        if (stateUiListener != null) stateUiListener.onStateChanged(newState);
    }

    public void release() {
        removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        state = CURRENT_STATE_NORMAL;
    }

    public int getDuration() { return player != null && prepared ? player.getDuration() : 0; }

    public void seekTo(long position) { if (player != null && prepared) player.seekTo((int) position); }

    public boolean isInPlayingState() {
        return state != CURRENT_STATE_NORMAL && state != CURRENT_STATE_AUTO_COMPLETE && state != CURRENT_STATE_ERROR;
    }

    /**
     * Each view returns its own bridge over its own MediaPlayer. GSYVideoPlayer instead returns
     * the GSYVideoManager singleton that all its players share.
     */
    public GSYVideoViewBridge getGSYVideoManager() { return bridge; }

    public boolean isLooping() { return looping; }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) player.setLooping(looping);
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) { this.startAfterPrepared = startAfterPrepared; }

    public boolean isAutoFullWithSize() { return autoFullWithSize; }

    public void setAutoFullWithSize(boolean autoFullWithSize) { this.autoFullWithSize = autoFullWithSize; }

    public void setVideoAllCallBack(VideoAllCallBack callBack) { this.callBack = callBack; }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) { progressListener = listener; }

    public void setGSYStateUiListener(GSYStateUiListener listener) { stateUiListener = listener; }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (player != null) player.setSurface(null);
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {}
}
