/*
 * Shows push messages in two paged lists, notifications and warnings, on one screen with two tabs
 * that switch which list is visible. onLazyLoad builds both RecyclerViews with the same adapter
 * type, a load-more listener and a full-width empty view, then refreshList requests the first page
 * of each list. Each list keeps its own page counter: every request asks for that counter plus one
 * with a page size of 10, and the counter advances only when a non-empty page arrives. Load-more
 * appends later pages, and the view holder formats each item's timestamp and sets a click for
 * items that carry a payload.
 */
package com.mivirix.app.ui.page.push

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.chad.library.adapter.base.module.LoadMoreModule
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.PushMessagePo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.setHeadCommonIvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.BaseWebViewFragment
import com.mivirix.app.ui.base.ZqsBaseQuickAdapter
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import java.util.Calendar
import java.util.Date

@LayoutId(R.layout.fragment_push_message)
class PushMessageFragment : BaseFragment() {
    /**
     * Count of notify pages received so far, starting at 0. Requests use notifyPage + 1, so after
     * page 1 arrives this becomes 1 and load-more asks for page 2.
     */
    private var notifyPage = 0
    /**
     * Same page counter as notifyPage, kept separately for the warn list so the two lists page
     * independently.
     */
    private var warnPage = 0

    @BindView(R.id.push_list)
    lateinit var uiNotifyList: RecyclerView

    @BindView(R.id.warn_list)
    lateinit var uiWarnList: RecyclerView

    @BindView(R.id.notify_indicator)
    lateinit var uiNotifyLine: View

    @BindView(R.id.warn_indicator)
    lateinit var uiWarnLine: View

    @BindView(R.id.notify_tv)
    lateinit var uiNotifyTv: TextView

    @BindView(R.id.warn_tv)
    lateinit var uiWarnTv: TextView

    /**
     * Adapter for the warn list; its loadMoreModule exists because PushAdapter implements
     * LoadMoreModule.
     */
    lateinit var wranAdapter: ZqsBaseQuickAdapter<PushMessagePo.PushMessageItemPo, PushViewHolder>
    lateinit var pushAdapter: ZqsBaseQuickAdapter<PushMessagePo.PushMessageItemPo, PushViewHolder>

    /**
     * Both adapters are assigned here before refreshList runs, because its coroutines use the
     * lateinit adapters and would throw if they were still unset.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        setHeadCommonIvHeadEvent(requireContext().getString(R.string.app_text587), R.mipmap.app_setting2, {
            skipToFragment(PushSettingFragment())
        })

        uiWarnList.layoutManager = LinearLayoutManager(uiWarnList.context)
        wranAdapter = PushAdapter()
        uiWarnList.adapter = wranAdapter
        val warnAdapterLoad = wranAdapter.loadMoreModule
        warnAdapterLoad.setOnLoadMoreListener { loadWarnList() }
        warnAdapterLoad.isEnableLoadMore = true
        // With this false, a first page too short to fill the screen does not trigger load-more by
        // itself.
        warnAdapterLoad.isEnableLoadMoreIfNotFullPage = false
        warnAdapterLoad.enableLoadMoreEndClick = false
        wranAdapter.isUseEmpty = true
        val emptyWarnView = LayoutInflater.from(uiWarnList.context).inflate(R.layout.empty_fragment_push_message_list, uiWarnList, false)
        val screenWith = ScreenUtils.getScreenWidth(emptyWarnView.context)
        // The empty view gets the screen width and a full height, so it spans the list instead of
        // wrapping its content.
        emptyWarnView.layoutParams = ViewGroup.LayoutParams(screenWith, ViewGroup.LayoutParams.MATCH_PARENT)
        wranAdapter.setEmptyView(emptyWarnView)

        uiNotifyList.layoutManager = LinearLayoutManager(uiNotifyList.context)
        pushAdapter = PushAdapter()
        uiNotifyList.adapter = pushAdapter
        val pushAdapterLoad = pushAdapter.loadMoreModule
        pushAdapterLoad.setOnLoadMoreListener { loadNotifyList() }
        pushAdapterLoad.isEnableLoadMore = true
        pushAdapterLoad.isEnableLoadMoreIfNotFullPage = false
        pushAdapterLoad.enableLoadMoreEndClick = false
        pushAdapter.isUseEmpty = true
        val emptyPushView = LayoutInflater.from(uiNotifyList.context).inflate(R.layout.empty_fragment_push_message_list, uiNotifyList, false)
        val screenWith2 = ScreenUtils.getScreenWidth(emptyPushView.context)
        emptyPushView.layoutParams = ViewGroup.LayoutParams(screenWith2, ViewGroup.LayoutParams.MATCH_PARENT)
        pushAdapter.setEmptyView(emptyPushView)

        // Requests page 1 of both lists; the counters are still 0 at this point.
        refreshList()
    }

    /**
     * Both first pages load in separate coroutines, so a failed notify request does not stop the
     * warn request. A thrown request shows its message in a toast.
     */
    private fun refreshList() {
        rxLifeScope.launch({
            val push = repository.getPushNotifyList(notifyPage + 1, 10).await()
            // A null response leaves the list and its load-more state as they are. An empty first
            // page marks the end, so the footer does not ask for more.
            if (push != null) {
                if (push.list.isNotEmpty()) {
                    // setNewInstance replaces the adapter data with a mutable copy of the page.
                    pushAdapter.setNewInstance(push.list.toMutableList())
                    notifyPage++
                } else {
                    pushAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            ToastUtils.show(it.message ?: it.toString())
        }, onFinally = {})

        rxLifeScope.launch({
            val warn = repository.getPushWranList(warnPage + 1, 10).await()
            if (warn != null) {
                if (warn.list.isNotEmpty()) {
                    wranAdapter.setNewInstance(warn.list.toMutableList())
                    warnPage++
                } else {
                    wranAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            ToastUtils.show(it.message ?: it.toString())
        }, onFinally = {})
    }

    /**
     * Runs when the notify list's load-more fires. A non-empty page is appended and the footer is
     * reset for the next load; an empty page ends loading; a thrown request marks the load as
     * failed.
     */
    private fun loadNotifyList() {
        rxLifeScope.launch({
            val push = repository.getPushNotifyList(notifyPage + 1, 10).await()
            if (push != null) {
                if (push.list.isNotEmpty()) {
                    pushAdapter.addData(push.list)
                    pushAdapter.loadMoreModule.loadMoreComplete()
                    // The counter moves only after the append. For example, after refreshList
                    // notifyPage is 1, this call asked for page 2, and the next call asks for page
                    // 3.
                    notifyPage++
                } else {
                    pushAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            pushAdapter.loadMoreModule.loadMoreFail()
        }, onFinally = {})
    }

    /**
     * Warn-list version of loadNotifyList, using warnPage and wranAdapter in the same order of
     * steps.
     */
    private fun loadWarnList() {
        rxLifeScope.launch({
            val warn = repository.getPushWranList(warnPage + 1, 10).await()
            if (warn != null) {
                if (warn.list.isNotEmpty()) {
                    wranAdapter.addData(warn.list)
                    wranAdapter.loadMoreModule.loadMoreComplete()
                    warnPage++
                } else {
                    wranAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }, {
            wranAdapter.loadMoreModule.loadMoreFail()
        }, onFinally = {})
    }

    /**
     * Both lists use this adapter class, each with its own instance; implementing LoadMoreModule
     * is what provides the loadMoreModule used above.
     */
    class PushAdapter : ZqsBaseQuickAdapter<PushMessagePo.PushMessageItemPo, PushViewHolder>(), LoadMoreModule {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): PushViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_push_message, parent, false)
            return PushViewHolder(view)
        }
    }

    /**
     * Binds one push message row: icon, date, time with the message text, title, and an optional
     * click action.
     */
    class PushViewHolder(view: View) : ZqsBaseViewHolder<PushMessagePo.PushMessageItemPo>(view) {
        var uiImage: ImageView = view.findViewById(R.id.image_light)
        var uiTitle: TextView = view.findViewById(R.id.status_title)
        var uiTime: TextView = view.findViewById(R.id.time)
        var uiDesc: TextView = view.findViewById(R.id.desc)

        override fun bind(item: PushMessagePo.PushMessageItemPo, position: Int) {
            super.bind(item, position)
            // Calendar.getInstance uses the device's default time zone, so the date and time shown
            // are local.
            val calendar = Calendar.getInstance()
            // the item time is in seconds
            calendar.time = Date(item.time * 1000L)

            GlideApp.with(itemView)
                .load(item.icon)
                .into(uiImage)

            // Builds a year-month-day string; Calendar.MONTH counts from 0, hence the +1, so March
            // (2) shows as "03". The date goes to uiTime, and the clock time is put before the
            // message text.
            val day = "${calendar.get(Calendar.YEAR)}-${String.format("%02d", calendar.get(Calendar.MONTH) + 1)}-${String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))}"
            val time = "${String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))}:${String.format("%02d", calendar.get(Calendar.MINUTE))}:${String.format("%02d", calendar.get(Calendar.SECOND))}"

            uiTime.text = day
            uiDesc.text = "$time | ${item.message}"
            uiTitle.text = item.title

            // Rows are recycled, so the else branch clears the listener; without it a reused row
            // could keep the previous item's click action.
            if (item.payload != null) {
                itemView.setOnClickListener {
                    // action 1 opens the payload param as a web page
                    if (item.payload?.action == 1) {
                        // When the payload has no param, the listener returns early and nothing
                        // opens.
                        SkipUtils.skip(BaseWebViewFragment(item.payload?.param ?: return@setOnClickListener, null, true, true, false))
                    }
                }
            } else {
                itemView.setOnClickListener(null)
            }
        }
    }

    /**
     * Selects the notify tab: its label turns blue and its indicator shows, the warn label turns
     * grey, and the lists swap visibility. INVISIBLE keeps the hidden list laid out with its
     * loaded data.
     */
    @PreventQuickOnClick(R.id.resultLin)
    fun clickNotify() {
        uiNotifyTv.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))
        uiNotifyLine.visibility = View.VISIBLE
        uiWarnTv.setTextColor(Color.parseColor("#999999"))
        uiWarnLine.visibility = View.INVISIBLE
        uiNotifyList.visibility = View.VISIBLE
        uiWarnList.visibility = View.INVISIBLE
    }

    /**
     * Mirror of clickNotify: it highlights the warn tab and shows the warn list while hiding the
     * notify list.
     */
    @PreventQuickOnClick(R.id.timerLin)
    fun clickWarn() {
        uiNotifyTv.setTextColor(Color.parseColor("#999999"))
        uiNotifyLine.visibility = View.INVISIBLE
        uiWarnTv.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))
        uiWarnLine.visibility = View.VISIBLE
        uiNotifyList.visibility = View.INVISIBLE
        uiWarnList.visibility = View.VISIBLE
    }

}
