/*
 * Shows a third-party Bluetooth peripheral's name, its list of selectable themes and the applet
 * version, and lets the user switch theme, rename the device or delete it. The device arrives
 * through the secondary constructor. Only its id is kept in the saved state, and that id is
 * resolved again through DeviceManage when the view is rebuilt. Choosing a theme and renaming both
 * change the stored record from repository and the in-memory device together. Deleting removes the
 * record, tells the current mini-app channel, schedules a Bluetooth disconnect, drops the device
 * from DeviceManage and closes the page.
 */
package com.mivirix.app.ui.page.device

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.repository.getBleThirdDevice
import com.mivirix.app.lib.repository.rmBleThirdDevice
import com.mivirix.app.lib.repository.setBleThirdDevice
import com.mivirix.app.lib.utils.deviceMode
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.verifyDeviceName
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.createView
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.tiny.mpaas.api.MpaasApi

/**
 * 第三方蓝牙外设详情
 */
@LayoutId(R.layout.fragment_third_bledevice_details)
class ThirdBleDeviceDetailsFragment() : BaseVmFragment() {
    /**
     * Set by the secondary constructor. When the system recreates the fragment it uses the
     * no-argument constructor, so this stays null until onViewCreated finds the device again by
     * its saved id.
     */
    var device: Device? = null

    @BindView(R.id.tv_device_name)
    lateinit var uiDeviceName: TextView

    @BindView(R.id.mpaas_themes)
    lateinit var uiThemes: ViewGroup

    @BindView(R.id.tv_applet_version)
    lateinit var uiAppletPanel: TextView

    constructor(devices: BleThirdDevice) : this() {
        device = devices
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved. onViewCreated uses it to look the device up again.
        outState.putString("deviceId", device?.deviceId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHeadCommonTvHeadEvent(getString(R.string.app_text1005), null)

        savedInstanceState?.let {
            // If the saved id no longer matches any device, the previous value is kept. After a
            // recreation that value is null, so the name, the themes and the version are all left
            // empty.
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let { newValue ->
                device = newValue
            }
        }
        uiDeviceName.text = device?.deviceName
        device?.let {
            it.deviceMode?.mpass?.let {
                setThemeLayout(it)
            }
        }
        // 设置版本号
        device?.let {
            it.mpassUrl?.let {
                // The version shown is for the device's currently selected theme URL, not for each
                // theme in the list.
                uiAppletPanel.text = "(" + getString(R.string.app_text1004) + MpaasApi.getAppVersion(it) + ")"
            }
        }

    }

    /**
     * Holds the one checked box. Both click paths in setThemeLayout read it, and clickTheme moves
     * it.
     */
    var currentSelectCb: CheckBoxImage? = null

    /**
     * 设置主题选择布局
     */
    private fun setThemeLayout(mpass: List<DeviceModelV2Po.MpassItem>) {
        // Existing rows are cleared first, so calling this again does not add duplicate theme
        // rows.
        uiThemes.removeAllViews()
        var index = 0
        mpass.forEach { theme ->
            val themeView = createView(R.layout.item_add_device_success_theme, uiThemes, false)
            val themeName = themeView.findViewById<TextView>(R.id.theme_name)
            val themeImage = themeView.findViewById<ImageView>(R.id.theme_image)
            val themeCb = themeView.findViewById<CheckBoxImage>(R.id.theme_cb)

            // The tag carries the theme's URL. clickTheme later reads it back to save the
            // selection.
            themeCb.tag = theme.mpassUrl
            themeView.setOnClickListener {
                // A tap on the theme that is already selected does nothing, so nothing is saved
                // again and the page does not close.
                if (themeCb == currentSelectCb) {
                    return@setOnClickListener
                }

                clickTheme(themeCb)

            }
            //  加载图片
            GlideApp.with(this).load(theme.icon).into(themeImage)

            // The theme whose URL matches the device's current one starts checked. If none
            // matches, no box is checked and currentSelectCb is left unchanged.
            if (device?.mpassUrl == theme.mpassUrl) {
                currentSelectCb = themeCb
                themeCb.setCheckedStatus(true, true)
            }
            themeCb.setOnClickListenerHandChangeCheckStatus {
                if (themeCb == currentSelectCb) {
                    return@setOnClickListenerHandChangeCheckStatus
                }

                clickTheme(themeCb)
            }
            // The counter goes up before the label is set, so labels start at 1. For example, the
            // third theme shows the app_theme string followed by "3".
            index++
            themeName.text = getString(R.string.app_theme) + index
            uiThemes.addView(themeView)
        }
    }

    /**
     * 选择主题
     * @param themeCb CheckBoxImage
     */
    fun clickTheme(themeCb: CheckBoxImage) {
        // The old box is unchecked before the new one is checked, so only one theme ever looks
        // selected.
        currentSelectCb?.setCheckedStatus(false, true)
        themeCb.setCheckedStatus(true, true)
        currentSelectCb = themeCb

        val bleSubDeviceValue = repository.getBleThirdDevice(device?.deviceId)
        // The checkboxes have already changed at this point. If the stored record is missing or
        // the tag is blank, nothing is saved and the page stays open.
        if (bleSubDeviceValue != null && themeCb.tag != null) {
            if (themeCb.tag.toString().isNotBlank()) {
                // The new URL is saved to the repository and copied to the device before the page
                // closes and the mini-app is opened again with it.
                bleSubDeviceValue.mpaasUrl = themeCb.tag as String
                repository.setBleThirdDevice(bleSubDeviceValue)
                device?.mpassUrl = bleSubDeviceValue.mpaasUrl
                // 关掉这个 fragment
                ActivityUtils.finishToLastActivity(true)
                // 刷新 mpaas , 使其生效.
                device?.mpaas?.open()
            }
        }
    }

    /**
     * 问题及反馈
     */
    @PreventQuickOnClick(R.id.tv_problem_and_feedback)
    fun onClickProblem() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    /**
     * 修改名称
     */
    @PreventQuickOnClick(R.id.tv_device_name)
    fun onClickName() {
        // A null result from verifyDeviceName means the name is accepted. Any other result is
        // shown as a toast message.
        val dialog = EditDialog(this, title = getString(R.string.user_info_fragment_text9), onConfirm = { content ->
            val name = verifyDeviceName(content)
            if (name == null) {
                device?.deviceId?.let {
                    val bleSubDeviceValue = repository.getBleThirdDevice(it)
                    // The entered text is saved as typed, but only when a stored record exists.
                    // Otherwise neither the label nor the device changes.
                    if (bleSubDeviceValue != null) {
                        bleSubDeviceValue.deviceName = content
                        repository.setBleThirdDevice(bleSubDeviceValue)
                        uiDeviceName.text = content
                        device?.deviceName = content
                    }
                }
            } else {
                ToastUtils.show(name)
            }
        }, text = device?.deviceName)
        dialog.showPopupWindow()
    }

    /**
     * 删除设备
     */
    @PreventQuickOnClick(R.id.tv_device_delete)
    fun onClickDevDelete() {
        // A local copy lets the null checks smart-cast. The delayed disconnect and the message
        // data still read the field this.device.
        val device = device
        val deviceId = device?.deviceId
        if (device != null && deviceId != null) {
            repository.rmBleThirdDevice(deviceId)

            // 通知应用解绑设备
            MpaasApi.currentChannel?.let { channel ->
                val jsCode = JSONObject().fluentPut("type", 2015).fluentPut("desc", "Ble_NativeToJs_DeleteDevice")
                val data = JSONObject()
                data["deviceId"] = deviceId
                data["mac"] = this.device?.macAddress
                jsCode.fluentPut("data", data)
                channel.sendMessageToTiny(jsCode)
            }

            // 延迟断开蓝牙连接
            Handler(Looper.getMainLooper()).postDelayed({
                val ble = BleHelper.getBle()
                ble.disconnect(BleHelper.getBleDevice(this.device?.macAddress))
            }, 3000)

            DeviceManage.rmDevice(deviceId)

            ToastUtils.show(getString(R.string.device_list_fragment_text1))

            // 关掉这个 fragment
            ActivityUtils.finishToLastActivity(true)
        }
    }

    /**
     * Only calls the superclass; no views or listeners are released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
