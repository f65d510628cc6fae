/*
 * Shows the result screen after a batch BLE network configuration ends with failures: it shows the
 * success and failure counts, then uploads a report in the background built from the per-device
 * record maps passed to the constructor. Retry and reset both open the BLE add-device guide and
 * close the hosting activity, and the question button opens a help page. The lateinit views are
 * read in onLazyLoad, so they must be bound before it runs, or Kotlin throws.
 */
package com.mivirix.app.ui.page.device.ble

import android.widget.TextView
import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 批量配网失败的页面
 */
@LayoutId(R.layout.fragment_ble_config_net_fail)
@Deprecated("")
class BleConfigNetFailFragment(
    /**
     * 批量配网成功的设备
     */
    private val successList: List<BleScanPkgParser>,
    /**
     * 批量配网失败的设备
     */
    private val failList: List<BleScanPkgParser>,
    /**
     * 批量配网所使用的wifi账号
     */
    private val wifiInfo: WifiInfo?,
    /**
     * 配网中的设备，对应的记录
     */
    private val deviceRecords: Map<String, List<String>>,
    /**
     * 配网中的 app 操作，对应的记录
     */
    private val appRecords: Map<String, List<String>>,
    /**
     * 配网的数据
     */
    private val configDataRecords: Map<String, String>,
    /**
     * 批量配网花的时间
     */
    private val configTime: Long,
    /**
     * 批量配网失败的错误码
     */
    private val errorCode: Int?
) : BaseFragment() {

    /**
     * Filled with app_text126, formatted with the success count and then the failure count as
     * strings; for example, three succeeded and two failed devices pass "3" and "2".
     */
    @BindView(value = R.id.config_net_fail_result)
    lateinit var uiResult: TextView

    @BindView(R.id.config_net_fail_retry)
    lateinit var uiRetry: RadiusButton

    @BindView(R.id.config_net_fail_reset)
    lateinit var uiReset: RadiusButton

    override fun onLazyLoad() {
        super.onLazyLoad()
        // 设置标题栏
        this.setHeadCommonTvHeadEvent(null, null)
        // 设置重置和重试
        uiRetry.setSelectStatus(true, true)
        uiReset.setSelectStatus(true, true)
        // 设置结果
        uiResult.text = String.format(
            getResString(R.string.app_text126),
            successList.size.toString(),
            failList.size.toString()
        )
        // The upload runs on a GlobalScope IO coroutine, so it is not tied to this fragment's
        // lifecycle and may outlive the activity finished by the buttons.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val content = mutableMapOf<String, Any>()
                val deviceInfos = mutableListOf<Map<String, Any?>>()

                // Only failed devices are reported; successList feeds only the count shown above.
                failList.forEach {
                    val deviceInfo = mutableMapOf<String, Any?>()

                    deviceInfo["deviceId"] = it.deviceId
                    deviceInfo["pid"] = it.productId
                    // A device with no record gets an empty list, so every report entry carries
                    // all six keys.
                    deviceInfo["status"] = deviceRecords[it.deviceId] ?: mutableListOf<String>()
                    // 设备在 android 端获取到的 mac 地址
                    deviceInfo["mac"] = it.deviceMacByAndroid
                    // configDataRecords holds one String per device, so this value is a String
                    // when present and an empty list otherwise.
                    deviceInfo["configData"] = configDataRecords[it.deviceId] ?: mutableListOf<String>()
                    deviceInfo["errorInfo"] = appRecords[it.deviceId] ?: mutableListOf<String>()

                    deviceInfos.add(deviceInfo)
                }

                content["deviceInfos"] = deviceInfos
                content["configNetTime"] = configTime

                // await suspends until the repository call completes, so its errors reach the
                // catch below.
                Repository.getGlobalRepository().toHidePoint(2, content).await()
            } catch (e: Exception) {
                // Failures are only printed; the user sees nothing and the screen is unaffected.
                e.printStackTrace()
            }
        }
    }

    /**
     * 重试
     */
    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        // Retry and reset behave the same: both request a new BLE add-device guide and then finish
        // the current activity.
        skipToFragment(
            AddDeviceGuideFragment(
                DeviceNetType.BLE
            )
        )
        activity?.finish()
    }

    /**
     * 重置
     */
    @PreventQuickOnClick(R.id.config_net_fail_reset)
    fun onClickReset() {
        skipToFragment(
            AddDeviceGuideFragment(
                DeviceNetType.BLE
            )
        )
        activity?.finish()
    }

    /**
     * 打开帮助页面
     */
    @PreventQuickOnClick(R.id.config_net_fail_question)
    fun onClickQuestion() {
        // Opens HttpConfig.helpUrl with the app_help string as the page title.
        skipToWebView(
            HttpConfig.helpUrl, getString(R.string.app_help)
        )
    }
}
