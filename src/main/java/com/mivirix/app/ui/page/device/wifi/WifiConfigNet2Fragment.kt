/*
 * Runs a timed network-configuration loop for a Wi-Fi device. Lazy load starts a UDP device search
 * and a broadcast listener, and a countdown then either repeats the search or, once a broadcast
 * has supplied did and pid, sends the config payload over TCP and polls the server for that
 * device. A server reply counts as success only when its bind timestamp differs from compareTime,
 * the value captured from the locally known device at discovery. wifiInfo, did, pid and
 * compareTime go through the saved instance state, so a recreated fragment resumes the loop where
 * it stopped.
 */
package com.mivirix.app.ui.page.device.wifi

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.DeviceInfoPo
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CircleLoading3View
import com.mivirix.app.ui.page.alert.ConfigNetBackTipDialog
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson
import com.mivirix.common.utils.GPSUtils
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.lan.tcp.TcpConstant
import com.mivirix.net.lan.tcp.message.TcpMessageBuilder
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Deprecated("")
@LayoutId(R.layout.fragment_wifi_config_net2)
class WifiConfigNet2Fragment : BaseVmFragment {
    /**
     * Section for devices still waiting; updataConVisible shows it only while uiAwaitCon has
     * children.
     */
    @BindView(R.id.discovery_await)
    lateinit var uiAwait: ViewGroup

    @BindView(R.id.discovery_await_con)
    lateinit var uiAwaitCon: ViewGroup

    /**
     * Section for configured devices; shown only while uiSuccessCon has children.
     */
    @BindView(R.id.discovery_device_success)
    lateinit var uiSuccess: ViewGroup

    @BindView(R.id.discovery_device_success_con)
    lateinit var uiSuccessCon: ViewGroup

    private var did: String? = null // 搜索到的设备DID
    private var pid: String? = null
    private var compareTime =
        0L // 比较旧设备与新设备配网结果的绑定时间,如果比较结果相等，说明是旧设备的绑定信息，而不是这次配网的绑定结果

    /**
     * Seconds left, lowered once per tick; the timer's total length is computed from the starting
     * value 120 when the object is built, so the run lasts 120 seconds with one-second ticks.
     */
    private var currentTickCount = 120
    private val countDownTimer =
        object : CountDownTimer(currentTickCount * 1000L, 1000L) {

            override fun onTick(millisUntilFinished: Long) {
                currentTickCount--
                val lastSeconds: Int = currentTickCount
                // Until a broadcast has supplied both ids, each tick repeats the search; after
                // that, each tick resends the config payload and starts another server poll.
                if (did == null || pid == null) {
                    sendDeviceInfoBroadcast()
                } else {
                    sendConfigNetInfo()
                    requestDeviceIsReportServer(did!!)
                }
            }

            // Reached only if success or fail has not cancelled the timer first.
            override fun onFinish() {
                fail()
            }
        }

    private var tipDialog: ConfigNetBackTipDialog? = null

    constructor() : super()
    /**
     * The no-arg constructor leaves the lateinit wifiInfo unset until onLazyLoad restores it from
     * saved state; reading it earlier throws UninitializedPropertyAccessException.
     */
    constructor(wifiInfo: WifiInfo) : super() {
        this.wifiInfo = wifiInfo
    }

    private lateinit var wifiInfo: WifiInfo

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON text and parsed back with fastjson in onLazyLoad.
        outState.putString("wifiInfo", wifiInfo.toJson())
        if (did != null) {
            outState.putString("did", did)
        }
        if (pid != null) {
            outState.putString("pid", pid)
        }
        outState.putLong("compareTime", compareTime)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Absent did or pid keys come back as null, which sends the tick loop back to broadcasting
        // the search.
        getInstanceState()?.let {
            wifiInfo =
                JSONObject.parseObject(it.getString("wifiInfo")).toJavaObject(WifiInfo::class.java)
            did = it.getString("did")
            pid = it.getString("pid")
            compareTime = it.getLong("compareTime")
        }
        this.setHeadCommonTvHeadEvent(null, null, onBackClick = {
            backCallback()
        })
        // One search goes out before the countdown starts; after that the ticks repeat it.
        sendDeviceInfoBroadcast()
        val udp = NetApi.wifiUdpServer
        // The listener is bound to the lifecycle. Only broadcasts whose msg object reports the
        // fixed config-mode ip are used, and each one overwrites did and pid.
        udp.addBroadcastListener(lifecycle) {
            val msg = JSON.parseObject(it).getJSONObject("msg")
            if (msg != null && msg.getString("ip") == "192.168.4.1") {
                did = msg.getString("did")
                pid = msg.getString("pid")
                if (did != null && pid != null) {
                    // compareTime is updated only when the device is already known locally;
                    // otherwise it keeps its previous value (0 on a fresh start), so any nonzero
                    // server timestamp then counts as new.
                    DeviceManage.findDeviceById(did!!)?.apply {
                        compareTime = this.bindTimestamp
                    }
                }
            }
        }
        countDownTimer.start()
    }

    private fun sendDeviceInfoBroadcast() {
        val udp = NetApi.wifiUdpServer
        udp.startSearchDevices()
    }

    private fun sendConfigNetInfo() {
        // The millisecond timestamp serves both as the command's sequence and as the key passed to
        // build.
        val sequenceStr = System.currentTimeMillis().toString()
        val device = SingleWifiDevice()
        // Coordinates are truncated by toInt, e.g. 113.9 becomes "113" and -0.7 becomes "0". trim
        // removes double quotes only at the two ends of the SSID, e.g. "\"Home\"" becomes Home.
        val cmd = device.getWifiToDeviceSendConfigNetInfoCmd1(
            AppParams.token,
            GPSUtils.getLongitude().toInt().toString(),
            GPSUtils.getLatitude().toInt().toString(),
            wifiInfo.ssid.trim('\"'),
            wifiInfo.bssid,
            wifiInfo.pwd,
            sequenceStr,
            configDomain
        )
        val msg = TcpMessageBuilder.WifiMessageBuilder(cmd)
            .tcpAddress(TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS)
            .tcpPort(TcpConstant.WIFI_CONFIG_NET_TCP_PORT)
            .sendSuccess {
                lastSendData = System.currentTimeMillis()
                getViewScope().launch(Dispatchers.Main) {
                }
            }.build(
                sequenceStr
            )
        // With no TCP sender available, nothing is sent on this tick and the next tick tries
        // again.
        NetApi.getWifiTcpSender()?.sendMessage(msg)
    }

    // 服务器域名的第一段
    private val configDomain: String
        get() = URI.create(HttpConfig.DOHOME_DOMAIN).host.let {
            // Takes the host's first label, e.g. host api.example.com gives "api".
            it.substring(0, it.indexOf("."))
        }

    private fun requestDeviceIsReportServer(deviceId: String) {
        // The launch is tied to the fragment lifecycle, and await suspends until the device-info
        // request completes.
        rxLifeScope.launch({
            val deviceInfo = getRepository().getDviceInfo(deviceId).await()
            // 绑定时间变化，说明设备已把这次配网的绑定结果上报服务器
            if (deviceInfo.deviceId == deviceId && deviceInfo.bindTimestamp != compareTime) {
                // success is called on the main thread.
                withContext(Dispatchers.Main) {
                    success(deviceInfo)
                }
            }
        }, onFinally = {
        })
    }

    private var lastSendData = 0L
    /**
     * fail, success and onDestroy all cancel the countdown, so no tick runs after any of them.
     */
    private fun fail() {
        countDownTimer.cancel()
    }

    internal fun success(deviceInfoPo: DeviceInfoPo?) {
        countDownTimer.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
    }

    /**
     * Several codes can share one message, and null gives the generic failure text. Any other code
     * is shown raw, e.g. 240 gives "Unknow Status Code:240".
     */
    private fun getFailTip(errorCode: Int?): String {
        return when (errorCode) {
            238, 239 -> getResString(R.string.app_text715)
            237 -> getResString(R.string.app_text716)
            null -> getResString(R.string.config_net_fail_fragment_text2)
            221, 222, 223, 236 -> getResString(R.string.app_text717)
            else -> "Unknow Status Code:$errorCode"
        }
    }


    @OnClick(R.id.discovery_device_list_switch)
    fun onClickCancel() {
        backCallback()
    }

    /**
     * Returning true consumes the back press, so leaving always goes through the confirmation
     * popup.
     */
    override fun onBackPressed(): Boolean {
        backCallback()
        return true
    }

    /**
     * The popup is created once and reused. Its first callback finishes the host activity and its
     * second only dismisses it, and the isShowing check stops it being shown twice.
     */
    private fun backCallback() {
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(context, {
                activity?.finish()
            }, {
                tipDialog?.dismiss()
            })
        }
        if (!tipDialog!!.isShowing) {
            tipDialog!!.showPopupWindow()
        }
    }

    /**
     * Sets the same progress on the loader inside every row of the waiting list.
     */
    private fun updateAllProgress(progress: Int) {
        uiAwaitCon.childCount.let {
            if (it > 0) {
                for (i in 0 until it) {
                    uiAwaitCon.getChildAt(i)
                        .findViewById<CircleLoading3View>(R.id.discovery_device_list_switch_load)
                        .apply {
                            visibility = View.VISIBLE
                            setCurrentProgress(progress)
                        }
                }
            }
        }
    }

    /**
     * Inflates the row with attachToRoot false and then adds it explicitly. The did tag is what
     * updateItemWithErrorShow and removeAwaitDeviceView use to find the row. For an unknown pid,
     * the name and icon keep their layout defaults.
     */
    private fun addAwaitDeviceView(pid: String, did: String) {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)
        val typeIcon: ImageView = itemView.findViewById(R.id.discovery_device_list_type)
        val appIcon: ImageView = itemView.findViewById(R.id.discovery_device_list_icon)
        val name: TextView = itemView.findViewById(R.id.discovery_device_list_name)
        val connectIcon: ImageView = itemView.findViewById(R.id.discovery_device_list_switch)
        itemView.findViewById<View>(R.id.discovery_device_list_switch_load_con).apply {
            visibility = View.VISIBLE
        }

        typeIcon.setImageResource(R.mipmap.app_dev_type_wifi)

        DeviceModelManage.getDeviceModelByPid(pid)?.let {
            name.text = it.deviceModelName
            GlideApp.with(this@WifiConfigNet2Fragment)
                .load(it.icon)
                .into(appIcon)

        }
        itemView.tag = did
        uiAwaitCon.addView(itemView)
        updataConVisible()
    }

    private fun updateItemWithErrorShow(did: String, tip: String) {
        // The tip text is looked up across the whole waiting container, while the icon change
        // targets only the row whose tag equals did.
        uiAwaitCon.findViewById<TextView>(R.id.discovery_device_error_tip).apply {
            text = tip
            visibility = View.VISIBLE
        }
        GlideApp.with(this@WifiConfigNet2Fragment)
            .load(R.mipmap.scene_delete)
            .into(
                uiAwaitCon.findViewWithTag<ViewGroup>(did)
                    .findViewById<ImageView>(R.id.discovery_device_list_switch)
            )
    }

    private fun removeAwaitDeviceView(did: String) {
        uiAwaitCon.childCount.let {
            if (it > 0) {
                for (i in 0 until it) {
                    // Every tag is cast to String. The method returns right after the first match,
                    // so the loop never reads indices that shifted after the removal.
                    uiAwaitCon.getChildAt(i).tag.let { tag -> tag as String
                        if (tag == did) {
                            uiAwaitCon.removeView(uiAwaitCon.getChildAt(i))
                            updataConVisible()
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Like a waiting row, but with the loader hidden and the selected icon shown. It is inflated
     * with uiAwaitCon as the parent for layout params but added to uiSuccessCon.
     */
    private fun addSuccessDeviceView(pid: String, did: String) {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)
        val typeIcon: ImageView = itemView.findViewById(R.id.discovery_device_list_type)
        val appIcon: ImageView = itemView.findViewById(R.id.discovery_device_list_icon)
        val name: TextView = itemView.findViewById(R.id.discovery_device_list_name)
        val connectIcon: ImageView = itemView.findViewById(R.id.discovery_device_list_switch)
        itemView.findViewById<View>(R.id.discovery_device_list_switch_load_con).apply {
            visibility = View.GONE
        }
        typeIcon.setImageResource(R.mipmap.app_dev_type_wifi) // wifi类型

        DeviceModelManage.getDeviceModelByPid(pid)?.let {
            name.text = it.deviceModelName
            GlideApp.with(this@WifiConfigNet2Fragment)
                .load(it.icon)
                .into(appIcon)

        }
        GlideApp.with(this@WifiConfigNet2Fragment)
            .load(R.mipmap.ui4_selected)
            .into(connectIcon)
        itemView.tag = did
        uiSuccessCon.addView(itemView)
        updataConVisible()
    }

    /**
     * Sets each section's visibility from its child count. Once the waiting list is empty, it also
     * shows the header's right-hand action.
     */
    private fun updataConVisible() {
        if(uiSuccessCon.childCount>0){
            uiSuccess.visibility = View.VISIBLE
        }else{
            uiSuccess.visibility = View.GONE
        }

        if (uiAwaitCon.childCount > 0) {
            uiAwait.visibility = View.VISIBLE
        } else {
            uiAwait.visibility = View.GONE
            view?.findViewById<TextView>(R.id.head_right_text)?.apply {
                text = getResString(R.string.app_text114)
                visibility = View.VISIBLE
                setOnClickListener {
                    //有一个添加成功，打开设备控制页
                    if(uiSuccessCon.childCount == 1){
                        // Exactly one configured device opens that device's page; zero or several
                        // devices return to MainActivity instead.
                        val did = uiSuccessCon.getChildAt(0).tag as String
                        // When the lookup or its mpaas yields null, the user device list is
                        // refreshed behind a loading dialog and the open is tried once more.
                        DeviceManage.findDeviceById(did)?.mpaas?.open()
                            ?: run {
                                showLoadingDialog()
                                getMainVM().updateUserDeviceList(false) {
                                    hideLoadingDialog()
                                    DeviceManage.findDeviceById(did)?.mpaas?.open()
                                }

                            }
                    }else{
                        finishToActivity(MainActivity::class.java)
                    }
                }
            }

        }
    }
}
