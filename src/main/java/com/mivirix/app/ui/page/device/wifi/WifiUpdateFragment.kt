/*
 * Shows the latest firmware for a Wi-Fi device and runs an over-the-air update, turning stage
 * numbers from device or server messages into a progress bar. onLazyLoad restores the device from
 * a saved id, loads firmware info into the views and the firmwareVersionInfoPo field, registers
 * the two message listeners and sets progressLv to 0. After the user confirms, startUpdate swaps
 * the info section for the progress section, sends the OTA command and starts a two-minute check.
 * updateProgress drops any stage not above currentSch and only moves progressLv upward, and stage
 * 5 or a matching version found by the timed check opens the success dialog, which finishes the
 * activity.
 */
package com.mivirix.app.ui.page.device.wifi

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.FirmwareVersionInfoPo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.AlertDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_wifi_update)
class WifiUpdateFragment : BaseFragment {
    lateinit var device: Device

    /**
     * Null until the firmware request in onLazyLoad succeeds; startUpdate returns early while it
     * is null, and stage 5 handling dereferences it with !!.
     */
    var firmwareVersionInfoPo: FirmwareVersionInfoPo? = null

    @BindView(R.id.wifi_update_version)
    lateinit var uiVersion: TextView

    @BindView(R.id.wifi_update_size)
    lateinit var uiSize: TextView

    @BindView(R.id.wifi_update_desc)
    lateinit var uiDesc: TextView

    @BindView(R.id.update_info)
    lateinit var uiInfoCon: ViewGroup

    @BindView(R.id.update_progress)
    lateinit var uiProgressCon: ViewGroup

    @BindView(R.id.update_progress_warn)
    lateinit var uiProgressWarn: TextView

    @BindView(R.id.update_progress_seekbar)
    lateinit var uiProgress: ProgressBar

    @BindView(R.id.update_progress_tv)
    lateinit var uiProgressTv: TextView

    @BindView(R.id.update_progress_version)
    lateinit var uiProgressVersion: TextView

    //进度
    val progressLv = MutableLiveData<Int>()
    /**
     * Highest stage handled so far; starting at -1 lets the first stage through, including 0, and
     * startUpdate resets it to 0.
     */
    private var currentSch = -1

    constructor() : super()

    constructor(device: Device) : super() {
        this.device = device
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When device was never set, the id from the previous saved state is carried forward so it
        // survives another recreation.
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else instanceState?.getString("deviceId"))
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.let {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let {
                device = it
            }
        }
        // A saved id that no known device has leaves no device to show, so the page closes.
        if (!::device.isInitialized) {
            activity?.finish()
            return
        }
        setHeadCommonTvHeadEvent(getString(R.string.wifi_update_fragment_title), null)

        //获取最新固件信息
        rxLifeScope.launch({
            val firmwareVersionInfoPo = repository.getFirmwareVerInfo(device.produceId!!).await()
            uiVersion.text = String.format(
                getString(R.string.wifi_update_fragment_text2),
                firmwareVersionInfoPo.firmwareVersion
            )
            // The byte count is divided by 1024 and shown with two decimals, for example 2048
            // gives "2.00kb".
            uiSize.text = String.format("%.2fkb", firmwareVersionInfoPo.fileSize.toFloat() / 1024)

            // A null or blank description falls back to a default string.
            firmwareVersionInfoPo.desc?.takeIf { it.isNotBlank() }?.let {
                uiDesc.text = it
            } ?: kotlin.run {
                uiDesc.text = getString(R.string.wifi_update_fragment_text4)
            }

            this@WifiUpdateFragment.firmwareVersionInfoPo = firmwareVersionInfoPo
            uiProgressVersion.text = String.format(
                getString(R.string.app_text511),
                firmwareVersionInfoPo.firmwareVersion
            )
        }, onStart = {
            //显示加载动画
            showLoadingDialog()
        }, onFinally = {
            //隐藏加载动画
            hideLoadingDialog()
        })


        // Only device messages with cmd 5 carry progress, and their msg.sch stage goes to
        // updateProgress.
        NetApi.addWifiDeviceSendMessageToClientListener(
            lifecycle,
            device.deviceId!!
        ) { obj, device ->
            if (obj.getInteger("cmd") != 5) {
                return@addWifiDeviceSendMessageToClientListener
            }
            obj.getJSONObject("msg")?.getInteger("sch")?.let {
                //升级进度
                updateProgress(it)
            }
        }
        // Server messages hold a JSON string under "message"; its msg.sch is forwarded the same
        // way, with no cmd check.
        NetApi.addServerSendMessageToClientListener(
            lifecycle,
            device.deviceId!!
        ) { map, device ->

            map["message"]?.let {
                val jsonObj = JSONObject.parseObject(it)
                jsonObj.getJSONObject("msg")?.getInteger("sch")?.let {
                    //升级进度
                    updateProgress(it)
                }
            }
        }
        // The observer is tied to the fragment lifecycle and writes each value to both the bar and
        // the percent text.
        progressLv.observe(this) {
            uiProgress.progress = it
            uiProgressTv.text = String.format(
                getString(R.string.wifi_update_fragment_text5),
                it.toString()
            )
        }
        progressLv.value = 0
    }

    fun updateProgress(sch: Int) {
        // The same stage can arrive on both channels or be repeated, so anything not greater than
        // the last one is dropped; after stage 3, a late 2 or another 3 does nothing.
        if(currentSch>=sch)
            return
        currentSch=sch
        viewScope.launch(Dispatchers.Main) {
            when (sch) {
                // Each branch yields a target percent; stage 0 gives 0, and unknown stages give
                // null and change nothing.
                0 -> 0

                // Stage 1 sets 10 and also starts a loop of 70 steps that adds 1 every 100 ms
                // while the value is under 90, so the bar keeps moving between reported stages;
                // from 10 with no other stage it reaches 80.
                1 -> 10.also {
                    viewScope.async {
                        for (i in 0 until 70) {
                            if (progressLv.value!! < 90) {
                                withContext(Dispatchers.Main) {
                                    progressLv.value = progressLv.value!! + 1
                                }
                                delay(100)
                            }
                        }
                    }
                }
                2 -> 20
                3 -> 50
                4 -> 90
                // Stage 5 also shows success and tells the server the device's new firmware
                // version.
                5 -> 100.also {
                    //升级成功
                    showUpdateSuccess()
                    //告知后台更新客户表的固件版本
                    rxLifeScope.launch {
                        repository.toUpdateFirmwareVerInfo(
                            device.deviceId!!,
                            firmwareVersionInfoPo!!.firmwareVersion!!
                        ).await()
                    }
                }
                else -> null
            }.let {
                it?.let { progress ->
                    if (progressLv.value!! < progress) {
                        progressLv.value = progress
                    }
                }
            }
        }
    }

    @PreventQuickOnClick(R.id.cofirm_btn)
    fun onClickConfirm() {
        val title = getString(R.string.wifi_update_fragment_text1)
        val content = getString(R.string.wifi_update_fragment_text3)
        val okStr = getString(R.string.app_text1040)
        // Only the second callback, the confirm action, starts the update.
        ComfirmDialog(context, content, okStr, null, title, {}, {
            startUpdate()
        }).showPopupWindow()
    }

    fun startUpdate() {
        // Does nothing until firmware info has loaded.
        firmwareVersionInfoPo?:return
        //开启两分钟定时器
        uiInfoCon.visibility = View.GONE
        // After 120000 ms (two minutes), if the bar is not at 100, the version the server reports
        // for the device decides between the fail and success dialogs.
        viewScope?.async(Dispatchers.IO) {
            delay(120000)
            //两分钟后检测，未升级成功弹窗提示
            if (progressLv.value != 100) {
                rxLifeScope.launch {
                    val deviceInfoPo = repository.getDviceInfo(device.deviceId!!).await()
                    if (deviceInfoPo.firmwareVersion != firmwareVersionInfoPo?.firmwareVersion) {
                        showUpdateFail()
                    } else {
                        showUpdateSuccess()
                    }
                }
            }
        }

        uiProgressCon.visibility = View.VISIBLE
        rxLifeScope.launch {
            this@WifiUpdateFragment.firmwareVersionInfoPo?.let {
                device.sendOtaMessage(
                    it.downloadUrl,
                    it.fileSize,
                    it.firmwareVersion
                )
            }
        }

        // Resets state so a retry from the fail dialog starts at 0 and accepts stages from 1
        // upward again.
        progressLv.value = 0
        currentSch = 0
    }

    fun showUpdateSuccess() {
        firmwareVersionInfoPo?.let {
            // Updates the in-memory device version before the dialog appears.
            device.firmwareVersion=it.firmwareVersion
        }
        AlertDialog(
            context,
            null,
            getString(R.string.app_text149),
            getString(R.string.app_text150)
        ) {
            activity?.finish()
        }.also {
            // Back presses and outside taps are disabled, so the dialog is closed through its
            // callback, which finishes the activity.
            it.setBackPressEnable(false)
            it.setOutSideDismiss(false)
        }.showPopupWindow()
    }

    fun showUpdateFail() {
        // The callback reruns startUpdate, which resets progress and sends the OTA command again.
        AlertDialog(
            context, null, getString(R.string.app_text151),
            null
        ) { startUpdate() }.showPopupWindow()
    }
}
