/*
 * Shows a settings page whose switches read and write two stored flags on `repository`: background
 * device discovery and vibration. It also opens a network diagnosis page and clears the cache
 * after the user confirms. Turning discovery off goes through a confirm dialog before the flag is
 * saved. Turning it on saves at once. When the view is destroyed, BLE scanning is started or
 * stopped to match the saved discovery flag.
 */
package com.mivirix.app.ui.page.other

import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.lib.repository.isBgDiscovery
import com.mivirix.app.lib.repository.isShock
import com.mivirix.app.lib.repository.setBgDiscovery
import com.mivirix.app.lib.repository.setShock
import com.mivirix.app.lib.utils.CacheUtil
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.net.lan.ble.BleHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_setting)
class SettingFragment : BaseFragment() {

    @BindView(R.id.setting_discovery_device)
    lateinit var uiDiscoverySwitch: Switch

    @BindView(R.id.setting_net_diagnosis)
    lateinit var uiNetDiagnosis: View

    @BindView(R.id.setting_shock)
    lateinit var uiShockSwitch: Switch

    @BindView(R.id.setting_clear_catch)
    lateinit var uiClearCatch: View

    @BindView(R.id.setting_clear_catch_tv)
    lateinit var uiClearCatchTv: TextView


    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.setting_fragment_title), null)

        //背景发现设备
        uiDiscoverySwitch.isChecked = repository.isBgDiscovery()
        // Only switching off asks first. The left button puts the flag and switch back on. Setting
        // the switch fires this listener again with true, which saves true once more. The right
        // button saves false and empties the shared scanned-device list.
        uiDiscoverySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                ComfirmDialog(
                    context,
                    dialogContent = getString(R.string.user_info_fragment_text1),
                    rightText = getString(R.string.scanning_device),
                    leftClick = {
                        repository.setBgDiscovery(!isChecked)
                        uiDiscoverySwitch.isChecked = !isChecked
                    },
                    rightClick = {
                        repository.setBgDiscovery(isChecked)
                        uiDiscoverySwitch.isChecked = isChecked
                        CozyLifeApplication.mainVM.scanDeviceList.value = ArrayList()
                    },
                ).showPopupWindow()
            } else {
                // Switching on needs no confirmation, so the flag is stored as soon as the switch
                // changes.
                repository.setBgDiscovery(isChecked)
            }
        }

        //震动
        uiShockSwitch.setOnCheckedChangeListener { _, isChecked ->
            repository.setShock(isChecked)
        }
        // The listener is attached before this assignment. If the stored value changes the switch
        // state, the listener fires and writes back the value just read.
        uiShockSwitch.isChecked = repository.isShock()

        // The label shows the size string from `CacheUtil` once, when the page lazily loads.
        uiClearCatchTv.text = CacheUtil.getTotalCacheSize()
    }

    @PreventQuickOnClick(R.id.setting_net_diagnosis)
    fun onClickNetDiagnosis() {
        skipToFragment(NetworkMonitoringFragment())
    }

    @PreventQuickOnClick(R.id.setting_clear_catch)
    fun onClickClearCatch() {
        // Only the right button starts clearing. The loading dialog is shown at launch start and
        // hidden in `onFinally`, even if clearing throws.
        ComfirmDialog(context, dialogContent = getString(R.string.setting_fragment_text6), rightClick = {
            rxLifeScope.launch({
                withContext(Dispatchers.IO) {
                    CacheUtil.clearAllCache()
                    ToastUtils.show(getString(R.string.setting_fragment_text4))
                }
                // The label is set to a fixed zero text after the IO block returns, rather than
                // measuring the cache again.
                uiClearCatchTv.text = "0kb"
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
        }).showPopupWindow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the page applies the saved choice to BLE scanning.
        if (repository.isBgDiscovery()) {
            BleHelper.startScan()
        } else {
            BleHelper.stopScan()
        }
    }
}
