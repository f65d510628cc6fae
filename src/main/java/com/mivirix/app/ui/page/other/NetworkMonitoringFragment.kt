/*
 * Runs a one-time network check screen. On lazy load it records whether a network is available,
 * starts the ripple animation and schedules two single-shot timer tasks. After 4 s the first task
 * swaps the connection loader for a success or failure icon, based on availability and the Wi-Fi
 * or mobile data state. After 6 s the second task checks HttpConfig.DOHOME_DOMAIN with Ping.ping1
 * and sets the ping icons and the status text. Both tasks run on timer threads, post their view
 * changes to viewScope on the main dispatcher and share netWorkAvailable; onDestroyView cancels
 * them.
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
import com.skyfishjy.library.RippleBackground
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 网络监测
 */
@LayoutId(R.layout.fragment_network_monitoring)
class NetworkMonitoringFragment : BaseFragment() {

    @BindView(com.mivirix.net.R.id.content)
    lateinit var rippleBackground: RippleBackground

    @BindView(R.id.lv_undertest)
    lateinit var loadingView: LoadingView

    @BindView(R.id.iv_complete)
    lateinit var ivComplete: ImageView

    @BindView(R.id.iv_fail)
    lateinit var ivFail: ImageView

    @BindView(R.id.lv_undertest_ping)
    lateinit var loadingViewPing: LoadingView

    @BindView(R.id.iv_complete_ping)
    lateinit var ivCompletePing: ImageView

    @BindView(R.id.iv_fail_ping)
    lateinit var ivFailPing: ImageView

    @BindView(R.id.tv_text)
    lateinit var tvText: TextView

    lateinit var task: TimerTask

    lateinit var task1: TimerTask

    private var timer: Timer? = null

    private var timer1: Timer? = null

    /**
     * Defaults to true and is overwritten in onLazyLoad before either timer is scheduled. It is
     * never read again from the system, so a network change during the delays is not reflected.
     */
    var netWorkAvailable = true

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text300), null)

        netWorkAvailable = NetworkUtils.isNetWorkAvailable(context)

        rippleBackground.startRippleAnimation()

        // The connection result at 4000 ms always appears before the ping result at 6000 ms, since
        // both delays start at nearly the same moment.
        initControl()
        initPing()
    }

    private fun initControl() {
        task1 = object : TimerTask() {
            override fun run() {
                // With no network at all, the Wi-Fi and mobile checks are skipped and only the
                // failure icon is shown.
                if (!netWorkAvailable) {
                    // run() executes on the Timer's own thread, so every view change is posted to
                    // the main dispatcher.
                    viewScope.launch(Dispatchers.Main) {
                        loadingView.visibility = View.GONE
                        ivComplete.visibility = View.GONE
                        ivFail.visibility = View.VISIBLE
                    }
                } else {
                    // A connected Wi-Fi is judged only by isWifiDataEnable; otherwise mobile data
                    // decides. Each of the branches hides the loader and shows exactly one of the
                    // two icons.
                    if (NetworkUtils.isWiFiConnected(context)) {
                        //wifi
                        if (NetworkUtils.isWifiDataEnable(context)) {
                            //可联网
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.VISIBLE
                                ivFail.visibility = View.GONE
                            }
                        } else {
                            //不可用联网
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.GONE
                                ivFail.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        if (NetworkUtils.isMobileDataEnable(context)) {
                            //可联网
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.VISIBLE
                                ivFail.visibility = View.GONE
                            }
                        } else {
                            //不可用联网
                            viewScope.launch(Dispatchers.Main) {
                                loadingView.visibility = View.GONE
                                ivComplete.visibility = View.GONE
                                ivFail.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
        // Scheduled with a delay and no period, so the task runs once.
        timer1 = Timer().also { it.schedule(task1, 4000) }
    }

    private fun initPing() {

        task = object : TimerTask() {
            override fun run() {
                // Starts as false, so an exception thrown by the ping is treated the same as an
                // unreachable host.
                var isConnect = false
                try {
                    isConnect = Ping.ping1(HttpConfig.DOHOME_DOMAIN)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (isConnect) {
                    viewScope.launch(Dispatchers.Main) {
                        // getString needs the fragment to be attached, so the text is only set
                        // while isAdded. The icons below are updated either way.
                        if (isAdded) {
                            // Reachable and available gives the normal message. Reachable without
                            // an available network still gives the abnormal message.
                            if (netWorkAvailable) {
                                tvText.setText(getString(R.string.network_connection_is_normal))
                            } else {
                                tvText.setText(getString(R.string.network_connection_abnormal))
                            }
                        }
                        loadingViewPing.visibility = View.GONE
                        ivFailPing.visibility = View.GONE
                        ivCompletePing.visibility = View.VISIBLE
                    }
                } else {
                    viewScope.launch(Dispatchers.Main) {
                        if (isAdded) {
                            // Unreachable with an available network is reported as a server
                            // exception rather than a local connection problem.
                            if (netWorkAvailable) {
                                tvText.setText(getString(R.string.server_exception))
                            } else {
                                tvText.setText(getString(R.string.network_connection_abnormal))
                            }
                        }
                        loadingViewPing.visibility = View.GONE
                        ivFailPing.visibility = View.VISIBLE
                        ivCompletePing.visibility = View.GONE
                    }
                }

            }
        }

        // Runs once after 6000 ms on a separate Timer from the connection check.
        timer = Timer().also { it.schedule(task, 6000) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The isInitialized checks avoid the exception a lateinit read would throw if the view is
        // destroyed before onLazyLoad created the tasks. Cancelling both tasks and timers stops
        // any pending run from touching views that are gone.
        if (::task.isInitialized) task.cancel()
        if (::task1.isInitialized) task1.cancel()
        timer?.cancel()
        timer1?.cancel()
        timer = null
        timer1 = null
    }
}
