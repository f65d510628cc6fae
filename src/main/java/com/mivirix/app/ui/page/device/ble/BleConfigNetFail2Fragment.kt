/*
 * Shows the result screen for a failed BLE network setup and reports the failed devices in the
 * background. The optional error code selects the image, title and tip through three parallel
 * `when` mappings; a null code and unmapped codes are handled separately. When the page
 * lazy-loads, it fills the views and sends one record per device in `failList` to the repository.
 * Retry starts the BLE add-device guide again and finishes the host activity. The header button
 * and the question button both open the help web page.
 */
package com.mivirix.app.ui.page.device.ble

import android.view.Gravity
import android.widget.ImageView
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
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_ble_config_net_fail2)
class BleConfigNetFail2Fragment(
    private val successList: List<BleScanPkgParser>,
    private val failList: List<BleScanPkgParser>,
    private val wifiInfo: WifiInfo?,
    private val deviceRecords: Map<String, List<String>>,
    private val appRecords: Map<String, List<String>>,
    private val configDataRecords: Map<String, String>,
    private val configTime: Long,
    private val errorCode: Int?
    ) : BaseFragment() {

    @BindView(R.id.config_net_fail_retry)
    lateinit var uiRetry: TextView

    @BindView(R.id.fail_tip)
    lateinit var uiFailTip : TextView;

    @BindView(R.id.fail_title)
    lateinit var uiFailTitle: TextView;

    @BindView(R.id.fail_image)
    lateinit var uiFailImageg: ImageView;


    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(
            null,
            rightText = getResString(R.string.app_text722),
            rightClick = {
                skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
            }
        )

        // `getFailTip` also sets the gravity of `uiFailTip`, so this call needs the bound view. A
        // null code leaves whatever gravity the layout already sets.
        uiFailTip.text = getFailTip(errorCode)
        uiFailTitle.text = getFailTitle(errorCode)
        uiFailImageg.setImageResource(getFailImage(errorCode))

        // Report the config records of the devices that failed
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The payload is built from `failList`, one map per device. The record maps are
                // looked up by `deviceId`, and a missing entry becomes an empty list. For example,
                // a device with no `appRecords` entry sends an empty list as `errorInfo`.
                Repository.globalRepository.toHidePoint(2, mutableMapOf<String, Any>(
                    "deviceInfos" to failList.mapTo(ArrayList<Any>()) { device ->
                        mutableMapOf(
                            "deviceId" to device.deviceId,
                            "pid" to device.productId,
                            "status" to (deviceRecords[device.deviceId] ?: ArrayList()),
                            "mac" to device.deviceMacByAndroid,
                            "configData" to (configDataRecords[device.deviceId] ?: ArrayList<Any>()),
                            "errorInfo" to (appRecords[device.deviceId] ?: ArrayList())
                        )
                    },
                    "configNetTime" to configTime
                )).await()
            } catch (error : Exception) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Codes 236 and 221–223 share `app_config_fail1`. Null and every unlisted code fall back to
     * `app_config_fail`.
     */
    private fun getFailImage(errorCode: Int?) : Int {
        return when(errorCode) {
            238, 239 -> R.mipmap.app_config_fail2
            221, 222, 223 -> R.mipmap.app_config_fail1
            null -> R.mipmap.app_config_fail
            236 -> R.mipmap.app_config_fail1
            237 -> R.mipmap.app_config_fail3
            else -> R.mipmap.app_config_fail
        }
    }

    /**
     * Gravity is set here as a side effect. For example, 237 aligns the tip left with
     * `app_text716`, while 236 centres it with `app_text717`. An unlisted code such as 240 shows
     * the raw text "Unknow Status Code:240".
     */
    private fun getFailTip(errorCode: Int?) : String {
        return when(errorCode) {
            238, 239 -> {
                uiFailTip.gravity = Gravity.CENTER_HORIZONTAL
                getResString(R.string.app_text715)
            }
            221, 222, 223 -> {
                uiFailTip.gravity = Gravity.CENTER_HORIZONTAL
                getResString(R.string.app_text717)
            }
            null -> {
                getResString(R.string.config_net_fail_fragment_text2)
            }
            236 -> {
                uiFailTip.gravity = Gravity.CENTER_HORIZONTAL
                getResString(R.string.app_text717)
            }
            237 -> {
                uiFailTip.gravity = Gravity.LEFT
                getResString(R.string.app_text716)
            }
            else -> "Unknow Status Code:$errorCode"
        }
    }

    /**
     * The branches follow the same grouping as the tip, so 236 gets the same title as 221–223.
     */
    private fun getFailTitle(errorCode: Int?) : String {
        return when(errorCode) {
            238, 239 -> {
                getResString(R.string.app_text719)
            }
            221, 222, 223 -> {
                getResString(R.string.app_text721)
            }
            null -> {
                getResString(R.string.app_text718)
            }
            236 -> {

                getResString(R.string.app_text721)
            }
            237 -> {

                getResString(R.string.app_text720)
            }
            else -> "Unknow Status Code:$errorCode"
        }
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
        // Finishing the activity after starting the guide removes this failure page from the back
        // stack.
        activity?.finish()
    }

    @PreventQuickOnClick(R.id.config_net_fail_del)
    fun onClickQuestion() {
        // This opens the same help page as the header's right button.
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }
}
