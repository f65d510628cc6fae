/*
 * Shows one channel's videos in a two-column grid and pages them from the repository 20 at a time.
 * onLazyLoad restores the channel from saved state, builds the adapter with its footer, empty view
 * and load-more listener, and subscribes to shared view-model events. It then calls
 * refreshVideoList to load page 1, and loadVideoList fetches later pages as the list scrolls.
 * currentPage is shared by both loaders and by the item click, which hands the loaded list and
 * page number to VideoListActivity.
 */
package com.mivirix.app.ui.page.main.discovery

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.pojo.VideoChannel
import com.mivirix.app.lib.http.pojo.VideoModel
import com.mivirix.app.lib.repository.getVideoListInLocal
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.main.discovery.video.VideoListActivity
import com.mivirix.common.utils.toJson
import java.io.Serializable

@LayoutId(R.layout.fragment_discovery_produce_list)
class DiscoveryProduceListFragment(
    private var channel: VideoChannel? = null
) : BaseVmFragment() {

    @BindView(R.id.produce_list_self)
    lateinit var uiList: RecyclerView

    /**
     * Last page number loaded into the adapter. A refresh resets it to 1, and a load-more raises
     * it only on success, so a failed load-more asks for the same next page again.
     */
    private var currentPage = 1

    lateinit var videoAdapter: BaseQuickAdapter<VideoModel, VideoViewHolder>

    /**
     * Layout id 0 is passed because the item view is inflated in onCreateDefViewHolder instead.
     */
    private inner class VideoListAdapter() :
        BaseQuickAdapter<VideoModel, VideoViewHolder>(0, arrayListOf()), LoadMoreModule {

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_discovery_produce_list, parent, false)
            return VideoViewHolder(view)
        }

        override fun convert(holder: VideoViewHolder, model: VideoModel) {
            holder.bind(model)
            // The intent carries the whole adapter list as JSON, the clicked video id and
            // currentPage, so the opened screen can start at the clicked item and keep paging.
            // NEW_TASK is required because the application context, not an activity, starts it.
            holder.itemView.setOnClickListener {
                AppInit.context.run {
                    val intent = Intent(this, VideoListActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("videos", data.toJson())
                    intent.putExtra("video_channel", channel?.channelId as Serializable?)
                    intent.putExtra("video_first_id", model.videoId)
                    intent.putExtra("video_current_page", currentPage)
                    startActivity(intent)
                }
            }
        }
    }

    class VideoViewHolder(view: View) : BaseViewHolder(view) {
        private val vhImageBg: ImageView by lazy { itemView.findViewById(R.id.video_bg) }
        private val vhTitle: TextView by lazy { itemView.findViewById(R.id.video_title) }

        fun bind(videoModel: VideoModel) {
            GlideApp.with(itemView)
                .setDefaultRequestOptions(RequestOptions())
                .load(videoModel.videoThumbnail)
                .into(vhImageBg)
            vhTitle.text = videoModel.videoTitle
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the channel as JSON because a recreated fragment does not get its constructor
        // argument back; onLazyLoad parses it again.
        outState.putString("videoChannel", channel?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // instanceState is only non-null after recreation, so on a first show the constructor's
        // channel is kept.
        instanceState?.apply {
            channel = JSONObject.parseObject(getString("videoChannel"))
                .toJavaObject(VideoChannel::class.java)
        }

        uiList.layoutManager = GridLayoutManager(requireContext(), 2)
        videoAdapter = VideoListAdapter().apply adapter@{
            uiList.adapter = this

            // add the footer pane
            LayoutInflater.from(uiList.context)
                .inflate(
                    R.layout.item_device_list_empty_footer,
                    uiList, false
                )
                .apply {
                    this@adapter.addFooterView(this)
                    // Hides this footer while the empty view is showing.
                    this@adapter.footerWithEmptyEnable = false
                }

            // add empty view display
            LayoutInflater.from(
                uiList.context
            ).inflate(
                R.layout.empty_fragment_video,
                uiList,
                false
            ).apply {
                this@adapter.setEmptyView(this)
            }

            // setup the loadmore listener
            loadMoreModule.setOnLoadMoreListener {
                loadVideoList()
            }

        }

        // Refresh requests are acted on only while the discovery page index is 0; other indexes
        // and false values do nothing.
        mainVM.discoveryListRefresh.observe(viewLifecycleOwner) { isRefresh ->
            if (isRefresh) {
                // refresh only while the discovery page index is 0
                mainVM.discoveryPageIndex.value?.takeIf { it == 0 }?.apply { refreshVideoList() }
            }
        }

        // The event pair is (videoId, action code). Only a video already in the list is changed,
        // in place; unknown ids and other codes are ignored.
        mainVM.videoModelChanged.observe(viewLifecycleOwner) {
            val data =
                videoAdapter.data.takeIf { it.isNotEmpty() }?.find { item -> item.videoId == it.first }
            if (data != null) {
                // 1 = like, 2 = unlike, 3 = share
                when (it.second) {
                    1 -> {
                        data.isLike = 1
                        data.videoLikeCount += 1
                    }

                    2 -> {
                        data.isLike = 0
                        data.videoLikeCount -= 1
                    }

                    3 -> {
                        data.videoShareCount += 1
                    }
                }
            }
        }


        refreshVideoList()
    }

    private fun refreshVideoList() {
        rxLifeScope.launch({
            val result = repository.getVideosList(
                if (channel?.channelId == -1L) null else channel?.channelId.toString(), 1, 20
            ).await()
            videoAdapter.setNewInstance(result.toMutableList())
            currentPage = 1
            // A page shorter than 20 marks the end, e.g. 13 results stop further load-more calls.
            if (result.isEmpty() || result.size < 20) {
                videoAdapter.loadMoreModule.loadMoreEnd(true)
            }
            // Timestamp tells observers the refresh ended; the fourth block below sets it again
            // after success or failure.
            mainVM.endVideoListRefresh.value = System.currentTimeMillis()
        }, {
            // for channel id -1, fall back to the locally stored video list
            channel?.channelId?.takeIf { it == -1L }?.apply {
                repository.getVideoListInLocal()?.apply {
                    videoAdapter.setNewInstance(this.toMutableList())
                    videoAdapter.loadMoreModule.loadMoreEnd(true)
                }
            }
        }, null, {
            mainVM.endVideoListRefresh.value = System.currentTimeMillis()
        })
    }

    private fun loadVideoList() {
        rxLifeScope.launch({
            val result = repository.getVideosList(
                if (channel?.channelId == -1L) null else channel?.channelId.toString(), currentPage + 1, 20
            ).await().onEach {
                // turn every title into a non-null string
                it.videoTitle = it.videoTitle.toString()
            }
            videoAdapter.addData(result.toMutableList())
            if (result.isEmpty() || result.size < 20) {
                videoAdapter.loadMoreModule.loadMoreEnd(true)
            } else {
                videoAdapter.loadMoreModule.loadMoreComplete()
            }
            // Incremented only after the page is added, so currentPage matches the last loaded
            // page.
            currentPage++
        }, {
            // Marks the load as failed so the load-more view offers another try; currentPage stays
            // unchanged.
            videoAdapter.loadMoreModule.loadMoreFail()
        })
    }
}
