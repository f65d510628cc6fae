/*
 * Shows and edits the push-notification settings held in the shared AppParams.pushSetting object.
 * On lazy load, a cached object is drawn at once and then refreshed from the server quietly;
 * without a cache, the fetch retries and shows a blocking loading dialog. Each toggle changes the
 * shared object, redraws its own views and calls updatePushSetting to send every flag and the
 * quiet-hours window. keepConfirmed stores a copy of the last values the server returned or
 * accepted, so a failed save can put them back.
 */
package com.mivirix.app.ui.page.push

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.PushSettingPo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseFragment
import rxhttp.retry

@LayoutId(R.layout.fragment_push_setting)
class PushSettingFragment : BaseFragment() {

    @BindView(R.id.notify_is_open)
    lateinit var uiPushEnable: ImageView

    @BindView(R.id.warn_status)
    lateinit var uiWarnStatus: ImageView

    @BindView(R.id.notify_status)
    lateinit var uiNotifyStatus: ImageView

    @BindView(R.id.disturb_status)
    lateinit var uiDisturbStatus: ImageView

    @BindView(R.id.disturb_status_tv)
    lateinit var uiDisturbStatusTv: TextView

    @BindView(R.id.disturb)
    lateinit var uiDisturbCon: View

    @BindView(R.id.push_con)
    lateinit var uiPushCon: View

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text596), null)

        // Inside the apply block below, this means the PushSettingPo, so the fragment is kept here
        // to reach updateUI and updatePushSetting.
        val fragment = this

        AppParams.pushSetting?.let {
            updateUI(it)
            keepConfirmed(it)
            // Cached settings are shown first, then refreshed quietly from the server
            rxLifeScope.launch {
                // The refresh uses no retry and no dialog, because the cached values are already
                // on screen.
                val result = repository.getPushSetting().await()
                result?.let {
                    updateUI(result.apply { AppParams.pushSetting = this })
                    keepConfirmed(result)
                }
            }
        } ?: run {
            // With nothing cached, the fetch tries up to three more times. Cancelling the dialog
            // finishes the host activity, and onFinally hides the dialog on both success and
            // failure.
            rxLifeScope.launch(block = {
                val result = repository.getPushSetting().retry(3).await()
                result?.let {
                    updateUI(result.apply { AppParams.pushSetting = this })
                    keepConfirmed(result)
                }
            }, onStart = {
                showLoadingDialog(0L, cancel = { activity?.finish() })
            }, onFinally = {
                hideLoadingDialog()
            })
        }


        // The payload is two (hour, minute) pairs: the first gives the start and the second the
        // end. For example, (22, 30) becomes 22*3600 + 30*60 = 81000 seconds. Nothing happens
        // while pushSetting is null.
        LiveEventBus.get<Array<Pair<Any, Any>>>("event_update_push_time").observe(this) {
            AppParams.pushSetting?.apply {
                durationStartSecond = (it[0].first as Number).toInt() * 60 * 60 + (it[0].second as Number).toInt() * 60
                durationEndSecond = (it[1].first as Number).toInt() * 60 * 60 + (it[1].second as Number).toInt() * 60
                fragment.updateUI(this) // 更新界面
                fragment.updatePushSetting() // 更新到服务器
            }
        }

    }

    /**
     * Each flag is sent as a boolean, true only when it equals 1. Success refreshes the snapshot.
     * Failure writes the snapshot back into the same shared object and redraws. If no snapshot
     * exists yet, the unsaved values stay in place.
     */
    private fun updatePushSetting() {
        AppParams.pushSetting?.let {
            rxLifeScope.launch({
                repository.toSetPushSetting(
                    it.pushEnable == 1,
                    it.warnEnable == 1,
                    it.infoEnable == 1,
                    it.pushDurationEnable == 1,
                    it.durationStartSecond,
                    it.durationEndSecond
                ).await()
                keepConfirmed(it)
                updateUI(it)
            }, { _ ->
                // On failure the last values the server accepted are put back.
                confirmed?.invoke(it)
                updateUI(it)
            })
        }

    }

    /**
     * Holds the last confirmed values, applied to whatever object it is later given. It is null
     * until keepConfirmed first runs.
     */
    private var confirmed: ((PushSettingPo) -> Unit)? = null

    /**
     * The six fields are copied into locals now, so later changes to po, which is usually the
     * shared object, do not alter the snapshot.
     */
    private fun keepConfirmed(po: PushSettingPo) {
        val push = po.pushEnable
        val warn = po.warnEnable
        val info = po.infoEnable
        val duration = po.pushDurationEnable
        val start = po.durationStartSecond
        val end = po.durationEndSecond
        confirmed = {
            it.pushEnable = push
            it.warnEnable = warn
            it.infoEnable = info
            it.pushDurationEnable = duration
            it.durationStartSecond = start
            it.durationEndSecond = end
        }
    }

    /**
     * 更新界面
     */
    private fun updateUI(it: PushSettingPo) {
        // The push container becomes INVISIBLE and keeps its space. The quiet-hours container
        // below becomes GONE and collapses.
        if (it.pushEnable == 1) {
            uiPushEnable.setImageResource(R.mipmap.app_select)
            uiPushCon.visibility = View.VISIBLE
        } else {
            uiPushEnable.setImageResource(R.mipmap.app_unselect)
            uiPushCon.visibility = View.INVISIBLE
        }

        if (it.infoEnable == 1) {
            uiNotifyStatus.setImageResource(R.mipmap.app_select)
        } else {
            uiNotifyStatus.setImageResource(R.mipmap.app_unselect)
        }

        if (it.warnEnable == 1) {
            uiWarnStatus.setImageResource(R.mipmap.app_select)
        } else {
            uiWarnStatus.setImageResource(R.mipmap.app_unselect)
        }

        if (it.pushDurationEnable == 1) {
            uiDisturbStatus.setImageResource(R.mipmap.app_select)
            uiDisturbCon.visibility = View.VISIBLE
        } else {
            uiDisturbStatus.setImageResource(R.mipmap.app_unselect)
            uiDisturbCon.visibility = View.GONE
        }

        // 更新勿扰时间
        val hour1 = (it.durationStartSecond / 60) / 60
        val min1 = (it.durationStartSecond / 60) % 60

        val hour2 = (it.durationEndSecond / 60) / 60
        val min2 = (it.durationEndSecond / 60) % 60
        // Seconds are turned into hours and minutes with integer division. For example, 81000
        // gives 1350 minutes, which is 22 hours and 30 minutes, so the text reads 22:30. Any
        // leftover seconds are dropped.
        uiDisturbStatusTv.text = String.format("%02d:%02d~%02d:%02d", hour1, min1, hour2, min2)
    }

    @OnClick(R.id.notify_is_open)
    fun onClickNotifyIsOpen() {
        // The master switch sets all four flags to the same value. If pushSetting is null, nothing
        // changes, and updatePushSetting also does nothing.
        AppParams.pushSetting?.apply {
            if (pushEnable == 1) {
                uiPushEnable.setImageResource(R.mipmap.app_unselect)
                uiPushCon.visibility = View.INVISIBLE
                pushEnable = 0
                infoEnable = 0
                warnEnable = 0
                pushDurationEnable = 0
            } else {
                uiPushEnable.setImageResource(R.mipmap.app_select)
                uiPushCon.visibility = View.VISIBLE
                pushEnable = 1
                infoEnable = 1
                warnEnable = 1
                pushDurationEnable = 1
            }
        }
        updatePushSetting()
    }

    @OnClick(R.id.notify_status)
    fun onClickNotifyStatus() {
        // Flips only the info flag. The master flag and its container stay as they are.
        AppParams.pushSetting?.apply {
            if (infoEnable == 1) {
                uiNotifyStatus.setImageResource(R.mipmap.app_unselect)
                infoEnable = 0
            } else {
                uiNotifyStatus.setImageResource(R.mipmap.app_select)
                infoEnable = 1
            }
        }
        updatePushSetting()
    }

    @OnClick(R.id.warn_status)
    fun onClickWarnStatus() {
        // Flips only the warn flag, the same way as the info toggle.
        AppParams.pushSetting?.apply {
            if (warnEnable == 1) {
                uiWarnStatus.setImageResource(R.mipmap.app_unselect)
                warnEnable = 0
            } else {
                uiWarnStatus.setImageResource(R.mipmap.app_select)
                warnEnable = 1
            }
        }
        updatePushSetting()
    }

    @OnClick(R.id.disturb_status)
    fun onClickDisturbStatus() {
        // Turning quiet hours on shows the time row, and turning them off removes it. The stored
        // start and end seconds are kept either way.
        AppParams.pushSetting?.apply {
            if (pushDurationEnable == 1) {
                uiDisturbStatus.setImageResource(R.mipmap.app_unselect)
                uiDisturbCon.visibility = View.GONE
                pushDurationEnable = 0
            } else {
                uiDisturbStatus.setImageResource(R.mipmap.app_select)
                uiDisturbCon.visibility = View.VISIBLE
                pushDurationEnable = 1
            }
        }
        updatePushSetting()
    }

    @OnClick(R.id.disturb)
    fun onClickNotifyDisturb() {
        skipToFragment(PushAddDisturbFragment())
    }
}
