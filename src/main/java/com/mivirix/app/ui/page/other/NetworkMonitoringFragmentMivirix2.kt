/*
 * Shows a two-step network check page: one delayed task judges local connectivity and another
 * pings a server, each switching a loading view to a success or failure icon. onLazyLoad sets the
 * header title, takes one reading of network availability into netWorkAvailable, and then
 * schedules both tasks on their own java.util.Timer. Each task runs once on its timer thread,
 * cancels its own timer, and posts view changes to viewScope on Dispatchers.Main. onDestroyView
 * cancels any tasks and timers that are still pending.
 */
package com.mivirix.app.ui.page.other

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.oupespower.app.R
import com.lxj.xpopup.widget.LoadingView
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.NetworkUtils
import com.mivirix.common.utils.Ping
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseFragment
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 网络检测
@LayoutId(R.layout.fragment_network_monitoring_mivirix2)
class NetworkMonitoringFragmentMivirix2 : BaseFragment() {

    @BindView(R.id.lv_undertest)
    lateinit var loadingView: LoadingView

    @BindView(R.id.imageview_network_ok)
    lateinit var ivComplete: ImageView

    @BindView(R.id.iv_fail)
    lateinit var ivFail: ImageView

    @BindView(R.id.tv_text)
    lateinit var tvText: TextView

    @BindView(R.id.lv_undertest_ping)
    lateinit var loadingViewPing: LoadingView

    @BindView(R.id.imageview_network_complete)
    lateinit var ivCompletePing: ImageView

    @BindView(R.id.iv_fail_ping)
    lateinit var ivFailPing: ImageView


    /**
     * task1 and timer1 drive the connectivity check, while task and timer drive the server ping;
     * each Timer carries exactly one task.
     */
    lateinit var task1: TimerTask
    lateinit var task : TimerTask
    private var timer1: java.util.Timer? = null
    private var timer: java.util.Timer? = null
    /**
     * This is read by both tasks from their timer threads but is only assigned in onLazyLoad, so
     * both results reflect the state at page load.
     */
    var netWorkAvailable = true

    override fun onLazyLoad() {
        super.onLazyLoad()
        this.setHeadCommonTvHeadEvent(
            getString(R.string.app_text300), null
        )
        // This must run before the tasks are scheduled, because both of them read
        // netWorkAvailable.
        netWorkAvailable = NetworkUtils.isNetWorkAvailable(context)
        initControl()
        initPing()
    }

    private fun initControl() {
        // run executes on the Timer's background thread, which is why every view change is
        // launched on Dispatchers.Main.
        task1 = object : TimerTask() {
            override fun run() {
                // Cancelling the timer here only prevents further executions and ends its thread;
                // the current run still finishes.
                timer1?.cancel()
                if (!netWorkAvailable) {
                    viewScope.launch(Dispatchers.Main) {
                        loadingView.visibility = View.GONE
                        ivComplete.visibility = View.GONE
                        ivFail.visibility = View.VISIBLE
                    }
                } else {
                    // Outcome: offline shows the fail icon; if Wi-Fi is connected,
                    // isWifiDataEnable decides; otherwise isMobileDataEnable decides.
                    if (NetworkUtils.isWiFiConnected(context)) {
                        if (NetworkUtils.isWifiDataEnable(context)) {
                            viewScope.launch(Dispatchers.Main){
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.VISIBLE
                                ivFail.visibility = View.GONE
                            }

                        } else {
                            viewScope.launch(Dispatchers.Main){
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.GONE
                                ivFail.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        if (NetworkUtils.isMobileDataEnable(context)) {
                            viewScope.launch(Dispatchers.Main){
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.VISIBLE
                                ivFail.visibility = View.GONE
                            }

                        } else {
                            viewScope.launch(Dispatchers.Main){
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.GONE
                                ivFail.visibility = View.VISIBLE
                            }

                        }
                    }
                }
            }
        }

        // Runs once after a 4000 ms delay.
        timer1 = java.util.Timer().also { it.schedule(task1, 4000) }
    }

    /**
     * 测试 Ping、服务
     */
    private fun initPing() {
        task = object : TimerTask() {
            override fun run() {
                timer?.cancel()
                // Any exception thrown by the ping is treated the same as a failed ping.
                var result = try {
                    Ping.ping1(HttpConfig.DOHOME_DOMAIN)
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                // Text result: a successful ping while online shows "normal", a failed ping while
                // online shows "server exception", and being offline shows "abnormal" whatever the
                // ping result.
                if (result) {
                    viewScope.launch(Dispatchers.Main) {
                        // The isAdded check guards only the getString text updates, which need an
                        // attached context; the icon changes below run either way.
                        if (this@NetworkMonitoringFragmentMivirix2.isAdded) {
                            if (netWorkAvailable) {
                                tvText.text = getString(R.string.network_connection_is_normal)
                            } else {
                                tvText.text = getString(R.string.network_connection_abnormal)
                            }
                        }
                        loadingViewPing.visibility =  View.GONE
                        ivFailPing.visibility = View.GONE
                        ivCompletePing.visibility = View.VISIBLE
                    }
                } else {
                    viewScope.launch(Dispatchers.Main) {
                        if (this@NetworkMonitoringFragmentMivirix2.isAdded) {
                            if (netWorkAvailable) {
                                tvText.text = getString(R.string.server_exception)
                            } else {
                                tvText.text = getString(R.string.network_connection_abnormal)
                            }
                        }
                        loadingViewPing.visibility =  View.GONE
                        ivFailPing.visibility = View.VISIBLE
                        ivCompletePing.visibility = View.GONE
                    }
                }
            }
        }
        // The 6000 ms delay makes the ping result appear about two seconds after the connectivity
        // result.
        timer = java.util.Timer().also { it.schedule(task, 6000) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The isInitialized checks are needed because reading an unassigned lateinit property
        // throws, which can happen if the view is destroyed before onLazyLoad has run.
        if (::task.isInitialized) task.cancel()
        if (::task1.isInitialized) task1.cancel()
        timer?.cancel()
        timer1?.cancel()
    }


}
