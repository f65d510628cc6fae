/*
 * Shows a vertical ViewPager2 whose adapter reads the videos list directly, so appending to the
 * list and notifying the inserted range adds pages. currentPage, loading and noMore control when
 * loadMore asks the repository for the next page.
 */
package com.mivirix.app.ui.page.main.discovery.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.rxLifeScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.oupespower.app.R
import com.alibaba.fastjson.JSON
import com.mivirix.app.lib.http.pojo.VideoModel
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmActivity

/**
 * Plays a channel's videos one per page, swiped vertically. Extras: "videos" (the list already loaded,
 * as JSON), "video_channel" (channel id, null or -1 for all), "video_first_id" (the video to open at)
 * and "video_current_page" (the last page loaded, 20 a page); reaching the last video loads the next page.
 */
@LayoutId(R.layout.activity_video_list)
class VideoListActivity : BaseVmActivity() {

    private val videos = mutableListOf<VideoModel>()
    private var channelId: Long? = null
    private var currentPage = 1
    private var loading = false
    private var noMore = false

    override fun initUI() {
        super.initUI()
        // The list must be filled before the adapter is set and setCurrentItem runs; otherwise the
        // pager has no items to open.
        intent.getStringExtra("videos")?.let { videos.addAll(JSON.parseArray(it, VideoModel::class.java)) }
        // Anything other than a Long here gives null, which the request treats as all channels.
        channelId = intent.getSerializableExtra("video_channel") as? Long
        currentPage = intent.getIntExtra("video_current_page", 1)
        val firstId = intent.getIntExtra("video_first_id", -1)
        findViewById<ViewPager2>(R.id.video_vp2).apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            adapter = object : FragmentStateAdapter(this@VideoListActivity) {
                override fun getItemCount(): Int = videos.size
                override fun createFragment(position: Int): Fragment = VideoFragment(videos[position], position)
            }
            // indexOfFirst gives -1 when the id is absent, so the pager opens at the first video.
            setCurrentItem(videos.indexOfFirst { it.videoId == firstId }.coerceAtLeast(0), false)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (position == videos.size - 1) loadMore()
                }
            })
        }
    }

    private fun loadMore() {
        // These flags stop overlapping requests, and stop requests after the last short page.
        if (loading || noMore) return
        loading = true
        rxLifeScope.launch({
            // The page asked for is currentPage + 1, and currentPage moves on only after a
            // non-empty reply, so a failed request asks for the same page again next time.
            val result = repository.getVideosList(
                if (channelId == null || channelId == -1L) null else channelId.toString(), currentPage + 1, 20
            ).await()
            // Fewer than 20 results ends paging: for example, 7 or 0 results set noMore.
            noMore = result.size < 20
            if (result.isNotEmpty()) {
                currentPage++
                val start = videos.size
                videos.addAll(result)
                // The range starts at the old size, so only the new videos are inserted as pages.
                findViewById<ViewPager2>(R.id.video_vp2).adapter?.notifyItemRangeInserted(start, result.size)
            }
        }, onFinally = { loading = false })
    }
}
