/*
 * Shows a device right after network setup and lets the user pick a theme, rename the device and
 * choose a room, then saves those choices to the server. onLazyLoad restores deviceInfoPo from
 * saved state when present and builds the theme and room rows. Their click listeners record the
 * choice in currentSelectCb and selectRoomId. onClickFinish reads that shared state and calls
 * repository.toFixDeviceProperty, then waits for the device list to refresh. It then looks up the
 * device in DeviceManage and opens its mpaas, whose callback goes to the main screen.
 */
package com.mivirix.app.ui.page.device

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.noober.background.drawable.DrawableCreator
import com.mivirix.app.lib.http.pojo.DeviceInfoPo
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.repository.getDeviceMacAddress
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToMain
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.NoDoubleOnClicks
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.createView
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.BleHelper

@LayoutId(R.layout.fragment_config_net_success)
class ConfigNetSuccessFragment : BaseVmFragment {

    /**
     * Set by the one-argument constructor or parsed from the saved bundle in onLazyLoad; it must
     * hold a value before onLazyLoad builds the views or onSaveInstanceState serialises it.
     */
    private lateinit var deviceInfoPo: DeviceInfoPo

    @BindView(R.id.config_net_success_themes)
    lateinit var uiThemes: ViewGroup

    @BindView(R.id.add_device_success_device_icon)
    lateinit var uiDeviceIcon: ImageView

    @BindView(R.id.add_device_success_device_name)
    lateinit var uiDeviceName: TextView

    @BindView(R.id.add_device_success_device_room_tags)
    lateinit var uiRooms: ViewGroup

    /**
     * Null until the user taps a room tab, so no room is preselected.
     */
    private var currentSelectRoom: TextView? = null
    /**
     * Selected tab style: black fill, which the tab listener pairs with white text; built lazily
     * on first use.
     */
    private val bgSelectRoom: Drawable by lazy {
        DrawableCreator.Builder()
            .setSolidColor(Color.parseColor("#ff000000"))
            .setStrokeColor(Color.parseColor("#ff000000"))
            .setStrokeWidth(1f)
            .setCornersRadius(ScreenUtils.dip2px(15f))
            .build()
    }
    private val bgUnSelectRoom: Drawable by lazy {
        DrawableCreator.Builder()
            .setSolidColor(Color.parseColor("#ffffffff"))
            .setStrokeColor(Color.parseColor("#ff000000"))
            .setStrokeWidth(1f)
            .setCornersRadius(ScreenUtils.dip2px(15f))
            .build()
    }
    /**
     * Stays null when no room tab was tapped, so onClickFinish sends a null room id.
     */
    private var selectRoomId: Int? = null
    private var roomList: List<RoomPo>? = null

    /**
     * setThemeLayout points this at the first theme's checkbox, so it stays null only when
     * deviceInfoPo.mpass is empty.
     */
    private var currentSelectCb: CheckBoxImage? = null

    /**
     * Leaves deviceInfoPo unset; it must then come from the saved bundle.
     */
    constructor() : super()

    constructor(deviceInfoPo: DeviceInfoPo) {
        this.deviceInfoPo = deviceInfoPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON text so onLazyLoad can parse it back with fastjson after the fragment is
        // recreated.
        outState.putString("deviceInfoPo", deviceInfoPo.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When a saved bundle exists, its copy replaces whatever the constructor set.
        instanceState?.let {
            deviceInfoPo = JSONObject.parseObject(it.getString("deviceInfoPo")).toJavaObject(DeviceInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(getString(R.string.config_net_success_fragment_text2), null)
        getMainVM().updateUserDeviceList()

        this.apply {
            uiThemes.removeAllViews()

            setThemeLayout()

            uiDeviceName.text = deviceInfoPo.deviceName
            GlideApp.with(this).load(deviceInfoPo.deviceModelIcon).into(uiDeviceIcon)

            //房间
            updateRoomList()
        }
    }

    private fun updateRoomList() {
        // Takes the view model's current value once rather than observing it; if it is null, no
        // room tabs are added.
        roomList = getMainVM().indexListRooms.value
        roomList?.forEach { po ->
            val itemLayout = LayoutInflater.from(context)
                .inflate(R.layout.item_room_tab, uiRooms, false)
            val tabTv = itemLayout.findViewById<TextView>(com.mivirix.tiny.R.id.tab_tv)
            tabTv.text = po.name
            // Single selection: the previously highlighted tab goes back to the white style, then
            // this tab takes the black style and its roomId.
            tabTv.setOnClickListener {
                currentSelectRoom?.background = bgUnSelectRoom
                currentSelectRoom?.setTextColor(Color.parseColor("#ff000000"))
                currentSelectRoom = tabTv
                tabTv.background = bgSelectRoom
                tabTv.setTextColor(Color.parseColor("#ffffffff"))
                selectRoomId = po.roomId
            }
            uiRooms.addView(itemLayout)
        }
    }

    private fun setThemeLayout() {
        uiThemes.removeAllViews()
        // Each theme gets a numbered label, so three themes show the app_theme text followed by 1,
        // 2 and 3.
        deviceInfoPo.mpass.forEachIndexed { index, themeItem ->
            val themeItemView = createView(R.layout.item_add_device_success_theme, uiThemes, false)
            val themeName = themeItemView.findViewById<TextView>(R.id.theme_name)
            val themeImage = themeItemView.findViewById<ImageView>(R.id.theme_image)
            val checkBoxImage = themeItemView.findViewById<CheckBoxImage>(R.id.theme_cb)
            // The tag carries the theme's mpassUrl so onClickFinish can read the chosen theme from
            // currentSelectCb alone.
            checkBoxImage.tag = themeItem.mpassUrl

            // Tapping the whole row selects the theme just as tapping the checkbox does: uncheck
            // the previous one, check this one.
            themeItemView.setOnClickListener {
                currentSelectCb?.setCheckedStatus(false)
                checkBoxImage.setCheckedStatus(true)
                currentSelectCb = checkBoxImage
            }

            GlideApp.with(this).load(themeItem.icon).into(themeImage)

            // The first theme starts checked, so Finish sends a theme even if the user taps
            // nothing.
            if (index == 0) {
                currentSelectCb = checkBoxImage
                checkBoxImage.setCheckedStatus(true)
            }
            checkBoxImage.setOnClickListener {
                currentSelectCb?.setCheckedStatus(false)
                checkBoxImage.setCheckedStatus(true)
                currentSelectCb = checkBoxImage
            }
            themeName.text = "${getString(R.string.app_theme)}${index + 1}"
            uiThemes.addView(themeItemView)
        }
    }

    @NoDoubleOnClicks(
        PreventQuickOnClick(R.id.config_net_success_set_name_layout),
        PreventQuickOnClick(R.id.config_net_success_set_name_layout_bg)
    )
    /**
     * The dialog only changes the label; the new name reaches the server when Finish is pressed.
     */
    fun onClickEditName() {
        EditDialog(this, title = getString(R.string.config_net_success_fragment_text1), onConfirm = {
            uiDeviceName.text = it
        }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.finish)
    fun onClickFinish() {
        // onStart shows the loading dialog and onFinally hides it. Any exception thrown in the
        // block, including a null deviceId or a result that is not a JSONObject, is shown as a
        // toast by onError.
        rxLifeScope.launch({
            val deviceId = deviceInfoPo.deviceId
            // The trimmed label text is what gets sent as the device name.
            val deviceName = uiDeviceName.text.toString().trim()
            // The tag holds the theme's mpassUrl. Null when no checkbox is selected.
            val deviceMpassId = currentSelectCb?.tag?.toString()
            val deviceRoomId = selectRoomId?.toString()
            val rt = repository.toFixDeviceProperty(
                deviceId!!,
                deviceName,
                deviceRoomId,
                deviceMpassId
            ).await() as JSONObject
            ToastUtils.show(getString(R.string.app_text153))
            // Awaited, so the DeviceManage lookup below runs only after the list refresh
            // completes.
            getMainVM().updateUserDeviceListAwait()

            // If no device matches the id, the block ends without navigating and the user stays on
            // this page.
            val device = DeviceManage.findDeviceById(deviceInfoPo.deviceId)
            device?.let {
                Lg.d("蓝牙回调---->设备信息---:${it.deviceId}")
                // For a Bluetooth device, the MAC address from the repository is used to attach a
                // BleDevice from BleHelper; if no address is found, bleDevice is left as it was.
                if (it is SingleBleDevice) {
                    //本地蓝牙设备  补全连接大哥
                    Repository.globalRepository.getDeviceMacAddress(it.deviceId!!)
                        ?.let { it1 -> it.bleDevice = BleHelper.ble.getBleDevice(it1) }
                    // Set whether or not a MAC address was found.
                    it.checkOnline = 1
                    Lg.d("蓝牙回调---->设备在离线状态:bleAddress:${it.bleDevice?.bleAddress} ${it.bleDevice?.isConnected}")
                }
                // Navigation to the main screen happens only through this callback; if mpaas is
                // null, nothing opens.
                it.mpaas?.open(enableOpenCallback = {
                    skipToMain()
                })
            }

        }, onError = {
            ToastUtils.show(it.message ?: it.toString())
        }, onStart = {
            showLoadingDialog()
        }, onFinally = {
            hideLoadingDialog()
        })
    }

}
