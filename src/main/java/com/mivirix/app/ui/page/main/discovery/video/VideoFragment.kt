/*
 * Shows one VideoModel full screen with its cover, title, description and like and share counts,
 * and plays its video in a looping player whose progress and state drive the fragment's own
 * overlay views. The player is first set up in the first onResume, after a 100 ms delay. After
 * that, onStart and onPause play and pause it, and a later onResume sets it up again only if it is
 * not in a playing state. Like and share taps call the repository in a lifecycle coroutine, change
 * the local model, post a change code to mainVM.videoModelChanged (1 like, 2 unlike, 3 share) and
 * redraw through updateUI. The model and videoTag survive recreation as saved-state JSON, which
 * onLazyLoad restores.
 */
package com.mivirix.app.ui.page.main.discovery.video

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.VideoModel
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.cview.CozyLifeVideoView
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.state.manage.front.AppFrontStatusManager
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson
import moe.codeest.enviews.ENDownloadView
import java.net.URLEncoder

/**
 * Views come from fragment_video through the BindView fields. The no-argument constructor leaves
 * videoModel unset, so saved state must provide it in onLazyLoad before onResume reads it.
 */
@LayoutId(R.layout.fragment_video)
class VideoFragment : AbsVideoFragment {

    /**
     * 视频 UI
     */
    @BindView(R.id.detail_player)
    lateinit var uiVideo: CozyLifeVideoView

    /**
     * 视频 封面 UI
     */
    @BindView(R.id.video_image_mask)
    lateinit var uiVideoImageMask: ImageView

    /**
     * 视频 加载 UI
     */
    @BindView(R.id.video_loading)
    lateinit var uiVideoLoading: ENDownloadView

    /**
     * 播放按钮 UI
     */
    @BindView(R.id.video_play_iv)
    lateinit var uiVideoPlayIv: ImageView

    /**
     * 视频 进度 UI
     */
    @BindView(R.id.video_progress)
    lateinit var uiVideoProgress: SeekBar

    /**
     * 底部占位
     */
    @BindView(R.id.video_bottom_plac)
    lateinit var uiVideoBottomPlac: View

    /**
     * 视频标题
     */
    @BindView(R.id.video_title)
    lateinit var uiVideoTitle: TextView

    /**
     * 视频子标题
     */
    @BindView(R.id.video_sub_title)
    lateinit var uiVideoSubTitle: TextView

    /**
     * 点赞 UI
     */
    @BindView(R.id.video_like)
    lateinit var uiVideoLike: ImageView

    /**
     * 点赞 数 量 UI
     */
    @BindView(R.id.video_like_count)
    lateinit var uiVideoLikeCount: TextView

    /**
     * 分享 UI
     */
    @BindView(R.id.video_share)
    lateinit var uiVideoShare: ImageView

    /**
     * 分享 数 量 UI
     */
    @BindView(R.id.video_share_count)
    lateinit var uiVideoShareCount: TextView

    /**
     * 视频 对象
     */
    private lateinit var videoModel: VideoModel

    /**
     * 视频 位置
     */
    var videoTag: Int = -1

    /**
     * Is false while a like or unlike request is running, and is set back to true on success or
     * error, so repeated taps send at most one request at a time.
     */
    @Volatile
    private var likeCanClick: Boolean = true

    /**
     * 分享 标识
     */
    private var shareSign: Boolean = false

    /**
     * 初始加载
     */
    private var isInitVideo: Boolean = false

    /**
     * Saves the model as JSON together with videoTag so onLazyLoad can rebuild them after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::videoModel.isInitialized) {
            outState.putString("videoModel", this.videoModel.toJson())
            outState.putInt("videoTag", this.videoTag)
        } else {
            outState.putString("videoModel", instanceState?.getString("videoModel"))
            // If no earlier state exists, the current videoTag is saved; it is -1 unless the
            // two-argument constructor set it.
            outState.putInt("videoTag", instanceState?.getInt("videoTag", this.videoTag) ?: this.videoTag)
        }
    }

    constructor() {}

    /**
     * The constructor used for a fresh page; both values are also written to the saved state
     * later.
     */
    constructor(model: VideoModel, videoTag: Int) {
        this.videoModel = model
        this.videoTag = videoTag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // A positive navigation bar height is given to the bottom placeholder, which pushes the
        // overlay content above the bar.
        val bottomHeight = ImmersionBar.getNavigationBarHeight(this)
        if (bottomHeight > 0) {
            // 设置 底部高度
            uiVideoBottomPlac.layoutParams.height = bottomHeight
            // 父容器 重新 渲染
            uiVideoBottomPlac.parent.requestLayout()
        }

        val instanceState = instanceState
        // Restored state replaces any model passed to the constructor.
        if (instanceState != null) {
            this.videoModel =
                JSONObject.parseObject(instanceState.getString("videoModel")).toJavaObject(VideoModel::class.java)
            this.videoTag = instanceState.getInt("videoTag")
        }

        // 禁用手动修改
        uiVideoProgress.isEnabled = false

        // 初始化 视频UI 视频操作
        uiVideo.setVideoAllCallBack(this)
        // 视频 监听 信息内容
        uiVideo.setGSYVideoProgressListener { progress, _, _, _ ->
            // 修改进度
            if (uiVideoLoading.visibility == View.VISIBLE) {
                uiVideoLoading.visibility = View.INVISIBLE
            }

            // The seek bar stays disabled until the player reports its first progress, so the user
            // cannot seek before playback is under way.
            if (!uiVideoProgress.isEnabled) {
                uiVideoProgress.isEnabled = true
            }

            // Progress is treated as a percentage here: onProgressChanged maps it back to a
            // position using a 0.01 factor.
            uiVideoProgress.progress = progress
        }

        // Tapping the mask toggles playback based on the manager's current playing flag.
        view?.findViewById<View>(R.id.video_mask)?.setOnClickListener {
            if (uiVideo.gsyVideoManager.isPlaying) {
                pauseVideo()
            } else {
                playVideo()
            }
        }

        uiVideoProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: for a duration of 60000 ms and progress 25, the seek goes to 60000
                    // × 0.25 = 15000 ms.
                    val newPosition = uiVideo.duration * (progress * 0.01f)
                    val newPositionLong = newPosition.toLong()
                    // At progress 100 the position equals the duration, so the seek goes 10 ms
                    // earlier to stay inside the clip.
                    if (newPositionLong >= uiVideo.duration) {
                        uiVideo.seekTo(newPositionLong - 10)
                    } else {
                        uiVideo.seekTo(newPositionLong)
                    }
                }
            }

            // Playback is paused while the thumb is dragged and started again on release, matching
            // the seeks made in between.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                uiVideo.gsyVideoManager.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                uiVideo.gsyVideoManager.start()
            }
        })

        // 点赞
        uiVideoLike.setOnClickListener {
            if (likeCanClick) {
                likeCanClick = false

                // isLike == 1 means the video is already liked, so passing true sends an unlike;
                // any other value sends a like.
                if (videoModel.isLike == 1) {
                    toLikeVideo(true)
                } else {
                    toLikeVideo(false)
                }
            }
        }

        // 分享
        uiVideoShare.setOnClickListener {
            val videoShareUrl = AppParams.config?.videoShareUrl
            if (videoShareUrl != null) {
                // Text fields and paths are URL-encoded, while ids and counts are inserted as they
                // are. A null videoPath or videoThumbnail yields the text "null".
                val shareContent = "${videoShareUrl}?channelId=${videoModel.channelId}" +
                        "&channel=${videoModel.channel.encodeUtf8()}" +
                        "&videoId=${videoModel.videoId}" +
                        "&url=${videoModel.videoPath?.encodeUtf8()}" +
                        "&title=${videoModel.videoTitle.encodeUtf8()}" +
                        "&subTitle=${videoModel.videoDesc.encodeUtf8()}" +
                        "&likeCount=${videoModel.videoLikeCount}" +
                        "&thumbnail=${videoModel.videoThumbnail?.encodeUtf8()}" +
                        "&shareCount=${videoModel.videoShareCount}"
                shareVideoToApp(shareContent)

                // Marks that a share is pending; the share count is reported only when the
                // listener below next receives false.
                shareSign = true
            }
        }

        // The listener is bound to this fragment's lifecycle. shareSign is cleared before calling
        // toShareVideo, so one share tap is counted at most once.
        AppFrontStatusManager.addListener(this.lifecycle) {
            if (!it && shareSign) {
                shareSign = false

                toShareVideo()
            }
        }
    }

    /**
     * 播放视频
     */
    private fun playVideo() {
        // The loading indicator shows until onPrepared or the PLAYING state hides it.
        uiVideo.gsyVideoManager.start()
        uiVideoPlayIv.visibility = View.INVISIBLE
        showVideoLoading()
    }

    /**
     * 暂停视频
     */
    private fun pauseVideo() {
        uiVideo.gsyVideoManager.pause()
        uiVideoPlayIv.visibility = View.VISIBLE
        hideVideoLoading()
    }

    /**
     * 编码 url 参数
     */
    private fun String.encodeUtf8(): String {
        // URLEncoder uses form encoding, so a space becomes "+".
        return URLEncoder.encode(this, "UTF-8")
    }

    /**
     *  分享 视频
     */
    private fun toShareVideo() {
        // 分享 视频
        rxLifeScope.launch {
            // The count, the change code and the UI are updated only after the server call
            // returns.
            repository.toVideoShare(videoModel.videoId).await()

            videoModel.videoShareCount += 1

            // Code 3 tells observers of videoModelChanged that this video's share count changed.
            mainVM.videoModelChanged.value = Pair(videoModel.videoId, 3)

            updateUI()
        }
    }

    /**
     * 点赞 视频 动作
     */
    private fun toLikeVideo(isLike: Boolean) {
        // The second lambda is the error handler; it re-enables the like button so a failed
        // request does not lock it.
        rxLifeScope.launch({
            when {
                !isLike -> {
                    // 点赞 视频
                    repository.toVideoLike(videoModel.videoId.toString()).await()

                    // The icon is set at once, then updateUI sets it again from the updated
                    // isLike.
                    uiVideoLike.setImageResource(R.mipmap.icon_like)

                    videoModel.videoLikeCount += 1
                    videoModel.isLike = 1

                    mainVM.videoModelChanged.value = Pair(videoModel.videoId, 1)

                    updateUI()
                    likeCanClick = true
                }
                else -> {
                    // 取消 点赞
                    repository.toVideoDisLike(videoModel.videoId.toString()).await()

                    uiVideoLike.setImageResource(R.mipmap.icon_like_un)

                    // The count never goes below zero: a count of 0 stays 0 when the video is
                    // unliked.
                    if (videoModel.videoLikeCount > 0) {
                        videoModel.videoLikeCount -= 1
                    }
                    videoModel.isLike = 0

                    mainVM.videoModelChanged.value = Pair(videoModel.videoId, 2)

                    updateUI()
                    likeCanClick = true
                }
            }
        }, { likeCanClick = true })

    }

    /**
     *  分享 视频 数据到其他 APP
     *
     *  @param content 分享内容
     */
    private fun shareVideoToApp(content: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(Intent.EXTRA_TEXT, content)
        intent.type = "text/plain"
        // The chooser is started from CommonInitImpl.context rather than the fragment's activity.
        // FLAG_ACTIVITY_NEW_TASK is needed to start it from a non-Activity context.
        CommonInitImpl.context.startActivity(
            Intent.createChooser(intent, getResString(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * 初始化 当前 fragment 根据 视频 model 进行播放
     *
     * @param model 视频Model
     */
    private fun initFragment(model: VideoModel, isDelay: Boolean = false) {
        // The previous player session is released before the model is replaced and the player is
        // set up again.
        uiVideo.release()

        this.videoModel = model

        // 显示 封面
        uiVideoImageMask.visibility = View.VISIBLE

        // 更新 UI 数据信息
        updateUI()

        // Only the first resume uses the delay. The posted runnable is not tied to the lifecycle,
        // so it runs even if the fragment leaves within 100 ms.
        if (isDelay) {
            // 100ms 后再 初始化 视频
            Handler(Looper.getMainLooper()).postDelayed({
                // 更新 视频 播放器 参数
                updateVideoPlayOption()
            }, 100)
        } else {
            // 更新 视频 播放器 参数
            updateVideoPlayOption()
        }
    }

    /**
     * 更新 视频 播放器 参数
     */
    private fun updateVideoPlayOption() {
        // The player loops, starts as soon as it is prepared, and decides fullscreen orientation
        // from the video's size.
        uiVideo.isLooping = true
        uiVideo.setStartAfterPrepared(true)
        uiVideo.isAutoFullWithSize = true
        uiVideo.setUp(this.videoModel.videoPath, true, this.videoModel.videoTitle)
        // 开启播放视频
        uiVideo.startPlayLogic()
        // 视频监听状态
        uiVideo.setGSYStateUiListener { state -> onVideoState(state) }
    }

    /**
     * 更新 UI 数据信息
     */
    private fun updateUI() {
        // The cover stays visible from initFragment until the PLAYING state hides it.
        GlideApp.with(this).setDefaultRequestOptions(RequestOptions())
            .load(videoModel.videoThumbnail)
            .into(uiVideoImageMask)

        uiVideoTitle.text = this.videoModel.videoTitle

        uiVideoSubTitle.text = this.videoModel.videoDesc

        // Only 1 counts as liked; any other value shows the unliked icon.
        if (this.videoModel.isLike == 1) {
            // 已经 点赞 视频
            uiVideoLike.setImageResource(R.mipmap.icon_like)
        } else {
            // 尚未 点赞 视频
            uiVideoLike.setImageResource(R.mipmap.icon_like_un)
        }

        uiVideoLikeCount.text = this.videoModel.videoLikeCount.toString()

        uiVideoShareCount.text = this.videoModel.videoShareCount.toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun onSelected() {
    }

    override fun onResume() {
        super.onResume()
        // The first resume sets up the player after a delay. Later resumes rebuild it only when it
        // is not playing, for example after an error or a stop.
        if (!isInitVideo) {
            isInitVideo = true
            initFragment(this.videoModel, true)
        } else if (!uiVideo.isInPlayingState) {
            initFragment(this.videoModel)
        }
    }

    override fun onPause() {
        super.onPause()
        // Before the first resume the player has not been set up, so there is nothing to pause.
        if (isInitVideo) {
            pauseVideo()
        }

    }

    override fun onStart() {
        super.onStart()
        // onStart runs before onResume, so on first display isInitVideo is still false and
        // initFragment starts playback instead.
        if (isInitVideo) {
            playVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartPrepared(url: String?, vararg objects: Any?) {
        super.onStartPrepared(url, *objects)
        // Preparation shows the loader; onPrepared hides it again.
        showVideoLoading()
    }

    override fun onPrepared(url: String?, vararg objects: Any?) {
        super.onPrepared(url, *objects)
        hideVideoLoading()
    }

    /**
     * show video loading
     */
    private fun showVideoLoading() {
        uiVideoLoading.visibility = View.VISIBLE
        uiVideoPlayIv.visibility = View.INVISIBLE
        // start() runs the loading animation; hideVideoLoading calls reset() to stop it.
        uiVideoLoading.start()
    }

    /**
     * hide video loading
     */
    private fun hideVideoLoading() {
        uiVideoLoading.visibility = View.INVISIBLE
        uiVideoLoading.reset()
    }

    override fun onPlayError(url: String?, vararg objects: Any?) {
        super.onPlayError(url, *objects)
        // Any playback error shows a toast; the error state also hides the loader through
        // onVideoState.
        ToastUtils.show(getString(R.string.app_text2010))
    }

    /**
     * Only the listed states change the UI; other state values are ignored.
     */
    private fun onVideoState(videoState: Int) {
        when (videoState) {
            // 准备 中
            CozyLifeVideoView.CURRENT_STATE_PREPAREING -> {
                showVideoLoading()
            }

            // 开始 缓冲
            CozyLifeVideoView.CURRENT_STATE_PLAYING_BUFFERING_START -> {
                showVideoLoading()
            }

            // 正在 播放 -- 缓冲 结束
            CozyLifeVideoView.CURRENT_STATE_PLAYING -> {
                // The first frame is playing, so the cover and the play icon are hidden.
                uiVideoPlayIv.visibility = View.INVISIBLE
                uiVideoImageMask.visibility = View.INVISIBLE
                hideVideoLoading()
            }

            // 暂停 播放
            CozyLifeVideoView.CURRENT_STATE_PAUSE -> {
                // Pausing only shows the play icon; the cover stays hidden.
                uiVideoPlayIv.visibility = View.VISIBLE
            }

            // 播放 出错
            CozyLifeVideoView.CURRENT_STATE_ERROR -> {
                hideVideoLoading()
            }

            // 停止
            CozyLifeVideoView.CURRENT_STATE_NORMAL -> {
                // The NORMAL state is the idle state after a stop or release, so any running
                // loader is stopped.
                hideVideoLoading()
            }
        }
    }
}
