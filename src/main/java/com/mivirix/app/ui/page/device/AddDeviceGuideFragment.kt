/*
 * Guides the user through adding a device and sends them to the next screen according to how the
 * device joins the network. The network type comes in through the constructor, is written to the
 * saved-state bundle, and is read back in onLazyLoad before the header and the confirm click use
 * it. A boolean LiveData picks which of the two hint buttons is highlighted and which hint text is
 * shown, and the two hint clicks set it. The checkbox's observable keeps the confirm button's
 * selected state in step with it.
 */
package com.mivirix.app.ui.page.device

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.app.ui.page.device.wifi.InputWifiPwdFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResDrawable
import com.mivirix.net.device.abs.DeviceNetType

/**
 * 向导添加设备
 */
@LayoutId(value = R.layout.fragment_add_device_guide)
class AddDeviceGuideFragment : BaseVmFragment {

    /** 设备入网方式 */
    private lateinit var deviceNetType: DeviceNetType

    @BindView(R.id.add_device_guide_image)
    lateinit var uiGuideImage: ImageView

    @BindView(R.id.add_device_guide_nohas_btn)
    lateinit var uiNoHasBtn: TextView

    @BindView(R.id.add_device_guide_has_btn)
    lateinit var uiHasBtn: TextView

    @BindView(R.id.tv_text)
    lateinit var tvText: TextView

    @BindView(R.id.add_device_guide_confirm)
    lateinit var uiConfirmBtn: RadiusButton

    @BindView(R.id.add_device_guide_check)
    lateinit var uiCheckBox: CheckBoxImage

    /**
     * True highlights the left "no has" button and shows the flashing-light hint. False highlights
     * the right "has" button and shows the no-buttons hint.
     */
    private val guideImageLiveData = MutableLiveData<Boolean>()

    /**
     * When the system re-creates the fragment it uses this constructor, so deviceNetType stays
     * unset until onLazyLoad restores it from the bundle. Reading it before then throws, because
     * it is lateinit.
     */
    constructor() : super()

    /**
     * @param deviceNetType [DeviceNetType]设备入网方式
     */
    constructor(deviceNetType: DeviceNetType) : this() {
        this.deviceNetType = deviceNetType
    }

    /**
     * The key "deviceNetType" must match the one onLazyLoad reads. If deviceNetType was never
     * assigned, this throws.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 将数据保存到状态集合中
        outState.putString("deviceNetType", DeviceNetType.toStr(deviceNetType))
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        /** 恢复状态 */
        instanceState?.run {
            /** 获取被回收时保存在[Bundle]中的数据 */
            this@AddDeviceGuideFragment.deviceNetType = DeviceNetType.switch(getString("deviceNetType"))!!
        }

        // WIFI and WIFI_BLE get the title with an empty right label. BLE also gets the "more"
        // label, which leads to onClickRightMore. Any other type leaves the header as it is.
        when (deviceNetType) {
            DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> setHeadCommonTvHeadEvent(
                getString(R.string.add_device_guide_fragment_title), "",
            )
            DeviceNetType.BLE -> setHeadCommonTvHeadEvent(
                getString(R.string.add_device_guide_fragment_title), getString(R.string.add_device_fragment_more),
            )
            else -> {}
        }

        // This is set before the observer is attached, so the first delivery is false and the
        // screen opens in the "has" state.
        guideImageLiveData.value = false
        uiCheckBox.checkedObservable.observe(this) {
            uiConfirmBtn.setSelectStatus(it, true)
        }
        guideImageLiveData.observe(this) {
            // Both branches load the same image. Only the button backgrounds, text colours and
            // hint text differ between them.
            val drawable = R.mipmap.app_guide_guide_anim_no_switcher
            if (it) {
                GlideApp.with(this).load(drawable).placeholder(null).into(uiGuideImage)
                uiNoHasBtn.background = getResDrawable(R.drawable.shape_corner)
                uiHasBtn.background = getResDrawable(R.mipmap.cozylife_theme_black_bg_3)
                tvText.text = getString(R.string.add_device_guide_fragment_the_light_is_flashing)
                uiNoHasBtn.setTextColor(getResColor(R.color.colo1_00FFF1))
                uiHasBtn.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
            } else {
                GlideApp.with(this).load(drawable).placeholder(null).into(uiGuideImage)
                uiNoHasBtn.background = getResDrawable(R.mipmap.cozylife_theme_black_bg_3)
                uiHasBtn.background = getResDrawable(R.drawable.shape_corner)
                uiHasBtn.setTextColor(getResColor(R.color.colo1_00FFF1))
                uiNoHasBtn.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
                tvText.text = getString(R.string.the_device_has_no_buttons)
            }
        }
    }

    @PreventQuickOnClick(value = [R.id.add_device_guide_check])
    fun onClickCheckBox() {
        // This re-applies the button's current selectable value with the second flag false,
        // whereas the checkbox observer passes true.
        uiConfirmBtn.setSelectStatus(uiConfirmBtn.getSelectableStatus().value == true, false)
    }

    @PreventQuickOnClick(value = [R.id.add_device_guide_confirm])
    fun onClickConfirmBtn() {
        // This follows the same type split as the header: Wi-Fi types go to password entry, BLE
        // goes to the device search, and other types do nothing.
        when (deviceNetType) {
            DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> skipToFragment(
                InputWifiPwdFragment()
            )
            DeviceNetType.BLE -> skipToFragment(BleDeviceSearchFragment())
            else -> {}
        }
    }

    @PreventQuickOnClick(value = [R.id.add_device_guide_has_btn])
    fun onClickRightHasBtn() {
        guideImageLiveData.value = false
    }

    @PreventQuickOnClick(value = [R.id.add_device_guide_nohas_btn])
    fun onClickLeftNoHasBtn() {
        guideImageLiveData.value = true
    }

    @PreventQuickOnClick(value = [R.id.app_unknown_status])
    fun onClickUnknownStatus() {
        //未知
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    /**
     * Of the header setups in onLazyLoad, only BLE gives this entry a label. It opens the general
     * add-device page.
     */
    @PreventQuickOnClick(value = [R.id.head_common_right_more])
    fun onClickRightMore() {
        skipToFragment(AddDeviceFragment())
    }
}
