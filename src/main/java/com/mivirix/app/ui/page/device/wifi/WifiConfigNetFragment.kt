/*
 * Runs a two-minute Wi-Fi provisioning screen for a device reached through its own hotspot. A
 * one-second countdown timer does the polling. Until a hotspot UDP broadcast supplies did and pid,
 * it restarts device search. After that, it resends the TCP credentials until a reply with res 0
 * arrives, and it asks the server for the device on every tick. Success means the server's bind
 * timestamp differs from the one cached at discovery and opens the success page; timer expiry
 * opens the failure page. Three LiveData flags drive the step checkmarks, and key fields go into
 * the saved Bundle so a restored instance resumes.
 */
package com.mivirix.app.ui.page.device.wifi

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.DeviceInfoPo
import com.mivirix.app.lib.utils.setFakeBoldText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.CircleLoading2View
import com.mivirix.app.ui.page.alert.ConfigNetBackTipDialog
import com.mivirix.app.ui.page.device.ConfigNetSuccessFragment
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.BuildConfig
import com.mivirix.common.utils.GPSUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.toJson
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.lan.tcp.TcpConstant
import com.mivirix.net.lan.tcp.message.TcpMessageBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_wifi_config_net)
class WifiConfigNetFragment : BaseFragment {


    /**
     * Set by the one-argument constructor or restored from the saved Bundle in onLazyLoad; it must
     * be set before onSaveInstanceState runs.
     */
    private lateinit var wifiInfo: WifiInfo
    /**
     * Filled from the hotspot UDP broadcast; while did or pid is null the timer keeps searching
     * instead of provisioning.
     */
    private var did: String? = null
    private var pid: String? = null
    /**
     * Becomes true once a TCP reply carries res 0, after which ticks stop resending credentials.
     */
    private var isAcceptConfigNetData = false


    /**
     * Baseline bind timestamp of the locally known device at discovery, 0 if it was unknown. For
     * example, cached 1000 and server 2000 means success, while server 1000 means keep polling.
     */
    private var compareTime = 0L

    /**
     * 返回提示弹框
     */
    private var tipDialog: ConfigNetBackTipDialog? = null

    @BindView(R.id.config_loading)
    lateinit var uiConfigLoading: CircleLoading2View

    @BindView(R.id.discovery_device_send_data_check)
    lateinit var uiSendDataCheck: ImageView

    @BindView(R.id.discovery_device_send_data_tv)
    lateinit var uiSendDataTv: TextView

    @BindView(R.id.discovery_device_init_check)
    lateinit var uiInitCheck: ImageView

    @BindView(R.id.discovery_device_init_tv)
    lateinit var uiInitTv: TextView

    @BindView(R.id.discovery_device_finish_check)
    lateinit var uiFinishCheck: ImageView

    @BindView(R.id.discovery_device_finish_tv)
    lateinit var uiFinishTv: TextView

    @BindView(R.id.discovery_device_down_tv)
    lateinit var uiDownTv: TextView

    @BindView(R.id.config_tip_tv)
    lateinit var uiConfigTip: TextView


    /**
     * 任务进度    sendDataLiveData->配网数据发送中、initLiveData->初始化中、finishLiveData->正在完成
     */
    private val sendDataLiveData = MutableLiveData<Boolean>()
    private val initLiveData = MutableLiveData<Boolean>()
    private val finishLiveData = MutableLiveData<Boolean>()

    private var lastSendData: Long = 0


    /**
     * 2分钟倒计时, 未收到配网回执才发送配网数据;
     * 拿到设备信息后, 每隔1秒请求服务器同步设备配网信息, 如果有请求到且绑定时间不一样, 则代表成功;
     * 倒计时结束则失败;
     * 失败跳转失败页面, 成功跳转成功页面;
     */
    private var currentTickCount = 120
    /**
     * Ticks once per second for 120 seconds. onFinish pins the display to 00:00 and reports
     * failure.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(120 * 1000L, 1000L) {
        override fun onFinish() {
            //失败
            uiDownTv.text = "00:00"
            fail()
        }

        // The display follows currentTickCount rather than millisUntilFinished. After 40 ticks
        // (count 80) the tip becomes visible and stays visible.
        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--

            if (currentTickCount <= 120 - 40) {
                uiConfigTip.visibility = View.VISIBLE
            }

            updateText()

            // Each tick starts a new server request, so several requests can be in flight at once.
            if (did != null && pid != null) {
                //正式开始请求

                //发送指令
                if (!isAcceptConfigNetData) {
                    sendConfigNetInfo()
                }

                //探针
                requestDeviceIsReportServer(did!!)

            } else {
                // Before discovery, every tick restarts the UDP search so a device that joins late
                // is still found.
                sendDeviceInfoBroadcast()
            }
        }
    }

    /**
     * Used when the fragment is recreated; wifiInfo then comes from the saved Bundle.
     */
    constructor() : super()
    constructor(wifiInfo: WifiInfo) {
        this.wifiInfo = wifiInfo
    }

    /**
     * currentTickCount is not saved, so a restored instance counts down from 120 again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("wifiInfo", wifiInfo.toJson())
        did?.let { outState.putString("did", it) }
        pid?.let { outState.putString("pid", it) }
        outState.putBoolean("isAcceptConfigNetData", isAcceptConfigNetData)
        outState.putLong("compareTime", compareTime)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.apply {
            // Reverses the toJson call in onSaveInstanceState by parsing the JSON back into a
            // WifiInfo.
            wifiInfo = com.alibaba.fastjson.JSONObject.parseObject(this.getString("wifiInfo")).toJavaObject(WifiInfo::class.java)
            did = this.getString("did")
            pid = this.getString("pid")
            isAcceptConfigNetData = this.getBoolean("isAcceptConfigNetData")
            compareTime = this.getLong("compareTime")
        }

        setHeadCommonTvHeadEvent(
            null,
            null,
        ) {
            backCallback()
        }

        // The loading ring starts at 80 and animates for as long as the lifecycle allows.
        uiConfigLoading.setCurrentProgress(100 - 20)
        uiConfigLoading.startAnim(this.lifecycle)
        updateText()

        sendDeviceInfoBroadcast()

        // The listener is tied to this lifecycle. Broadcasts not coming from the hotspot are
        // dropped, and each accepted one overwrites did and pid, even with null.
        NetApi.wifiUdpServer.addBroadcastListener(this.lifecycle) {
            //收到设备的UDP广播
            val json = JSON.parseObject(it)
            json.getJSONObject("msg")?.let { info ->
                if (info.getString("ip") != "192.168.4.1") //只处理配网热点下的设备
                    return@addBroadcastListener
                did = info.getString("did")
                pid = info.getString("pid")

                if (did != null && pid != null) {
                    val device = DeviceManage.findDeviceById(did!!)
                    // If the device is already known locally, its bind timestamp becomes the
                    // baseline; otherwise compareTime keeps its earlier value.
                    device?.bindTimestamp?.apply {
                        compareTime = this
                    }

                    // Posted to the main thread because LiveData.value may only be set there.
                    viewScope.launch(Dispatchers.Main) {
                        sendDataLiveData.value = true
                    }
                }
            }
        }


        //初始化

        initObverse()

        // Accepts only replies from the hotspot on the Wi-Fi TCP port. A res other than 0 leaves
        // resending active.
        NetApi.addSocketSendMessageListener(
            lifecycle,
            "192.168.4.1",
            BuildConfig.WIFI_TCP_PORT
        ) { msg, remoteAddress, remotePort ->
            //收到配网指令回执后, 不再重发配网数据
            if (!isAcceptConfigNetData) {
                val json = JSONObject.parseObject(msg)
                json.getJSONObject("msg")?.also {
                    if (it.getInteger("res") == 0) {
                        isAcceptConfigNetData = true
                    }
                }
            }
        }


        // Started after the listeners are registered, so replies to the first tick's sends are
        // caught.
        countDownTimer.start()
    }


    /**
     * All three flags are reset to false before observing, so every step first renders unchecked.
     * A true flag shows a blue check with black bold text; a false flag shows an empty check with
     * grey regular text.
     */
    fun initObverse() {
        sendDataLiveData.value = false
        initLiveData.value = false
        finishLiveData.value = false
        sendDataLiveData.observe(this) {
            if (it) {
                uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiSendDataTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                uiSendDataTv.setFakeBoldText(true)
            } else {
                uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiSendDataTv.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                uiSendDataTv.setFakeBoldText(false)
            }
        }

        initLiveData.observe(this) {
            if (it) {
                uiInitCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiInitTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                uiInitTv.setFakeBoldText(true)
            } else {
                uiInitCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiInitTv.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                uiInitTv.setFakeBoldText(false)
            }
        }

        finishLiveData.observe(this) {
            if (it) {
                uiFinishCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiFinishTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                uiFinishTv.setFakeBoldText(true)
            } else {
                uiFinishCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiFinishTv.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                uiFinishTv.setFakeBoldText(false)
            }
        }
    }

    /**
     * 发送一条开启广播
     */
    private fun sendDeviceInfoBroadcast() {
        NetApi.wifiUdpServer.startSearchDevices()
    }

    /**
     * 发送配网指令
     */
    private fun sendConfigNetInfo() {
        // The same millisecond string goes into the command and into build(key), tying this send
        // to its message.
        val key = System.currentTimeMillis().toString()
        // Coordinates are cut to whole degrees with toInt, so 113.9 becomes "113" and -22.5
        // becomes "-22".
        val cmd =
            SingleWifiDevice().getWifiToDeviceSendConfigNetInfoCmd1(
                AppParams.token,
                GPSUtils.getLongitude().toInt().toString(),
                GPSUtils.getLatitude().toInt().toString(),
                wifiInfo.ssid.trim('"'),
                wifiInfo.bssid,
                wifiInfo.pwd,
                "$key",
                getConfigDomain()
            )
        val message = TcpMessageBuilder.WifiMessageBuilder(cmd)
            .tcpAddress(TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS)
            .tcpPort(TcpConstant.WIFI_CONFIG_NET_TCP_PORT)
            .sendSuccess {
                lastSendData = System.currentTimeMillis()
                viewScope.launch(Dispatchers.Main) {
                    initLiveData.value = true
                }
            }
            .build(key)
        // If the sender is null nothing goes out; the next tick retries while no acknowledgement
        // has arrived.
        NetApi.wifiTcpSender?.sendMessage(message)
    }

    /**
     * Returns the first label of the domain's host, so a host "api.example.com" yields "api". The
     * host must contain a dot, or substring(0, -1) throws.
     */
    private fun getConfigDomain(): String {
        val url = java.net.URI.create(HttpConfig.DOHOME_DOMAIN).host
        return url.substring(0, url.indexOf("."))
    }


    /**
     * 请求检测
     */
    private fun requestDeviceIsReportServer(deviceId: String) {
        // Runs in a lifecycle-bound scope. A reply counts only if its id matches and its
        // bindTimestamp differs from compareTime; UI changes and navigation switch to Main.
        rxLifeScope.launch({
            repository.getDviceInfo(deviceId).await().let { info ->
                if (info.deviceId == deviceId && info.bindTimestamp != compareTime) {
                    //已配网成功
                    withContext(Dispatchers.Main) {
                        //标记完成
                        finishLiveData.value = true

                        success(info)
                    }
                }
            }
        }, onFinally = {})
    }


    /**
     * 配网失败
     */
    private fun fail() {
        // Navigates first, then cancels the timer so no further ticks poll or send.
        skipToFragment(WifiConfigNetFail2Fragment(), MainActivity::class.java)
        countDownTimer.cancel()
    }

    /**
     * 配网成功
     */
    private fun success(deviceInfoPo: DeviceInfoPo) {
        // Hands the server's device info to the success page, then stops the timer.
        skipToFragment(ConfigNetSuccessFragment(deviceInfoPo), MainActivity::class.java)
        countDownTimer.cancel()
    }

    /**
     * 更新文本
     */
    private fun updateText() {
        // Formats seconds as mm:ss, so 95 gives m=1 and s=35, shown as "01:35".
        val time = currentTickCount
        val m = time / 60
        val s = time % 60
        uiDownTv.text = String.format("%02d:%02d", m, s)
    }

    /**
     * Cancelling here keeps later ticks from touching the destroyed views.
     */
    override fun onDestroy() {
        super.onDestroy()
        uiConfigLoading.stopAnim()

        countDownTimer.cancel()
    }


    /**
     * The cancel control takes the same path as back, through the confirmation dialog.
     */
    @OnClick(R.id.s111s2s)
    fun onClickCancel() {
        backCallback()
    }

    /**
     * Returning true consumes the back press; leaving is possible only through the dialog.
     */
    override fun onBackPressed(): Boolean {
        backCallback()
        return true
    }

    /**
     * The dialog is built once and reused. Its first callback finishes the host activity and its
     * second only dismisses the dialog. The isShowing check keeps repeated presses from reopening
     * it.
     */
    private fun backCallback() {
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(
                context,
                { activity?.finish() },
                { tipDialog?.dismiss() }
            )
        }
        if (!tipDialog!!.isShowing) {
            tipDialog!!.showPopupWindow()
        }
    }
}
