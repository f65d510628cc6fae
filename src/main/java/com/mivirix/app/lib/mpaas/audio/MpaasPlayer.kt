/*
 * Keeps one shared playback state for a list of local tracks: a cached list of MusicPo entries, an
 * index into it, and a lazily created MusicPlayer that wraps a single Android MediaPlayer. Callers
 * load the list with setCatchMusics, then choose a track by id or step through the list. Either
 * way the entry's fileUrl goes to MusicPlayer.playMusic. Times are read from MediaPlayer in
 * milliseconds and returned in whole seconds. destroy releases the player and clears the
 * reference, so the next control call builds a new one.
 */
package com.mivirix.app.lib.mpaas.audio

import android.media.MediaPlayer
import com.mivirix.app.lib.utils.MusicPo
import com.mivirix.app.lib.utils.StoreUtils
import java.io.File
import java.util.ArrayList

/**
 * 自定播放
 */
object MpaasPlayer {
    /** 单曲循环 */
    const val MUSIC_MODE_SINGLE = 0

    /** 顺序播放 */
    const val MUSIC_MODE_ORDER = 1

    /** 当前播放器 */
    var player: MusicPlayer? = null

    /** 当前播放模式 */
    var currentMusicMode = MUSIC_MODE_ORDER

    /** 当前播放列表缓存 */
    private var musicList: List<MusicPo> = ArrayList()

    /** 当前播放列表下标 */
    private var playIndex = 0

    /**
     * 当前音乐
     */
    fun getPlayMusic(): MusicPo? {
        // An empty list gives null; otherwise the index stays in range through setCatchMusics and
        // the step methods.
        if (musicList.isEmpty()) return null
        return musicList[playIndex]
    }

    /**
     * 当前音乐缓存
     */
    fun getMusics() = if (musicList.isEmpty()) StoreUtils.getMusics() else musicList

    /**
     * 下一首
     */
    fun nextMusic(){
        if (player==null){
            player = MusicPlayer()
        }
        if (musicList.isEmpty()) return
        // Wraps to the start: with 3 tracks, index 2 becomes 3 and then 0.
        playIndex++
        if (playIndex>=musicList.size){
            playIndex = 0
        }
        musicList[playIndex]?.fileUrl?.let {
            player?.playMusic(it)
        }
    }

    /**
     * 上一首
     */
    fun prveMusic(){
        if (player==null){
            player = MusicPlayer()
        }
        if (musicList.isEmpty()) return
        // Wraps to the end: with 3 tracks, index 0 becomes -1 and then 2.
        playIndex--
        if (playIndex <0){
            playIndex = musicList.size-1
        }
        musicList[playIndex]?.fileUrl?.let {
            player?.playMusic(it)
        }
    }

    /**
     * 设置当前音乐缓存
     */
    fun setCatchMusics(catcheMusics:List<MusicPo>){
        musicList = catcheMusics
        // The index is reset only if it falls outside the new list, so index 4 with a 2-item list
        // becomes 0; otherwise the same position is kept, though the track there may differ.
        if (playIndex >= musicList.size) {
            playIndex = 0
        }
    }

    /**
     * 按id播放列表中的音乐
     */
    fun playMusicById(id:String,
                      seek:Int = 0,
                      completeListener: (Int)->Unit = {}
                      ){
        if (player==null){
            player = MusicPlayer()
        }
        // This local value shadows the field, which is why the assignment below is qualified; an
        // unknown id returns here and leaves the index and track unchanged.
        val playIndex : Int = musicList?.indexOfFirst {
            it.id == id
        }?: -1
        if (playIndex == -1) return
        MpaasPlayer.playIndex = playIndex

        musicList[playIndex]?.fileUrl?.let {
            player?.playMusic(it,seek,completeListener)
        }
    }

    /**
     * 播放
     */
    fun play(){
        if (player==null){
            player = MusicPlayer()
        }
        player?.play()
    }

    /**
     * 播放改成播放模式
     */
    fun setMusicMode(mode : Int){
        currentMusicMode = mode
    }

    /**
     * 暂停
     */
    fun pause(){
        if (player==null){
            player = MusicPlayer()
        }
        player?.pause()
    }

    /**
     * 本地跳转
     * @param sec 单位秒
     */
    fun seekTo(sec: Int){
        if (player==null){
            player = MusicPlayer()
        }
        player?.seekTo(sec)
    }

    /**
     * 快进
     * @param sec 单位秒
     */
    fun nextSeekTo(sec: Int){
        if (player==null){
            player = MusicPlayer()
        }
        // Works in whole seconds, so 70 s plus 15 seeks to 85 s, which MusicPlayer turns into
        // 85000 ms.
        seekTo(currentPostion()+sec)
    }

    /**
     * 快退
     */
    fun prveSeekTo(sec: Int){
        if (player==null){
            player = MusicPlayer()
        }
        seekTo(currentPostion()-sec)
    }

    /**
     * 播放进度(0~1)
     */
    fun progress(): Float {
        var duration = duration().toFloat()
        // A zero length, as when nothing is loaded, returns 0 instead of dividing by zero; 90 s
        // into a 180 s track gives 0.5.
        return if (duration == 0f) duration else currentPostion()/duration
    }

    /** 音频时长 单位 秒 */
    fun duration(): Int {
        if (player==null){
            player = MusicPlayer()
        }
        // Integer division drops the remainder, so 185900 ms reads as 185 s.
        return (player?.mediaPlay?.duration?:0)/1000
    }

    /** 音频当前时间 单位 秒*/
    fun currentPostion(): Int {
        if (player==null){
            player = MusicPlayer()
        }
        return (player?.mediaPlay?.currentPosition?:0)/1000
    }

    /**
     * 注销销毁音乐
     */
    fun destroy(){
        // A released MediaPlayer cannot be reused, so the reference is cleared and later calls
        // create a new MusicPlayer.
        player?.destroy()
        player = null
    }

    class MusicPlayer{
        /**
         * Created on first access, so no MediaPlayer is allocated until one is used.
         */
        val mediaPlay : MediaPlayer by lazy { MediaPlayer() }

        /**
         * 播放音乐(播放单曲)
         * @param path 音乐本地路径
         * @param seek 开始播放秒
         * @param completeListener 播放完成回调
         */
        fun playMusic(path:String,
                      seek:Int = 0,
                      completeListener:(Int)->Unit={}){
            // A missing file returns silently and leaves the current track playing.
            if (!File(path).exists()) return
            mediaPlay.run {
                if (isPlaying){
                    stop()
                }
                // reset returns the player to the idle state, which setDataSource needs after an
                // earlier track.
                reset()
                setDataSource(path)
                // Playback starts only after asynchronous preparation finishes, and the start
                // offset is given in seconds.
                setOnPreparedListener {
                    start()
                    this@MusicPlayer.seekTo(seek)
                    setOnCompletionListener {
                        // duration() resolves to the outer object's method, so the listener
                        // receives the track length in whole seconds.
                        completeListener(duration())
                    }
                }
                prepareAsync()
            }
        }


        /**
         * 播放音乐(播放单曲)
         * @param path 音乐本地路径
         */
        fun playMusic(path:String){
            if (!File(path).exists()) return
            mediaPlay.run {
                if (isPlaying){
                    stop()
                }
                reset()
                setDataSource(path)
                setOnPreparedListener {
                    start()
                }
                setOnSeekCompleteListener {

                }
                prepareAsync()
            }
        }

        /**
         * 播放
         */
        fun play(){
            mediaPlay.run {
                if (!isPlaying){
                    // A player with no prepared track refuses start.
                    try {
                        start()
                    } catch (e: IllegalStateException) {
                    }
                }
            }
        }



        fun pause(){
            mediaPlay.run id@{
                if (isPlaying){
                    pause()
                }
            }

        }

        /**
         * 本地跳转
         * @param msec 单位秒
         */
        fun seekTo(msec : Int){
            // Callers pass seconds and MediaPlayer expects milliseconds, so 12 becomes 12000.
            mediaPlay.seekTo(msec*1000)
        }

        /**
         * 音频时长
         * @return 单位 毫秒
         */
        fun totalPostion():Int{
            return mediaPlay.duration
        }

        /**
         * 音频当前时间
         * @return 单位 毫秒
         */
        fun currentPostion():Int{
            return mediaPlay.currentPosition
        }

        /**
         * 注销销毁
         */
        fun destroy(){
            // stop throws if the player was never prepared; that error is ignored so that release
            // still runs.
            try {
                mediaPlay.stop()
            } catch (e: IllegalStateException) {
            }
            mediaPlay.release()
        }
    }
}
