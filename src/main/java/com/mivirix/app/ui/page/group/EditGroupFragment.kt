/*
 * Shows a group device's icon, name and room, and lets the user rename it or move on to the room
 * screen. The name and room rows are wired through the @BindView and @OnClick annotations. Each
 * render picks a setter by the device's concrete group type, and each setter reads the room name
 * from the shared room list in mainVM. A rename checks the text, sends the new name to the
 * repository, refreshes the user's device list and then renders again.
 */
package com.mivirix.app.ui.page.group

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R

import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.device.group.ZigbeeGroupDevice
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyGroupName
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.net.device.abs.Device

@LayoutId(R.layout.fragment_edit_group)
class EditGroupFragment(private val device: Device) : BaseVmFragment() {

    /**
     * The five views below are filled from the binding annotations, so they must not be read
     * before binding has run.
     */
    @BindView(R.id.group_head)
    lateinit var uiGroupHead: ImageView

    @BindView(R.id.group_name_con)
    lateinit var uiNameCon: View

    @BindView(R.id.group_name)
    lateinit var uiGroupName: TextView

    @BindView(R.id.group_addr_con)
    lateinit var uiGroupAddrCon: View

    @BindView(R.id.group_addr)
    lateinit var uiGroupAddr: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from GroupRoomFragment shows the current room. A
        // device of any other type leaves the views unchanged.
        when (device) {
            is WifiGroupDevice -> setWifiGroupDevice(device)
            is BleGroupDevice -> setBleGroupDevice(device)
            is ZigbeeGroupDevice -> setZigbeeGroupDevice(device)
        }
    }

    @OnClick(R.id.group_name_con)
    fun onClickNameCon() {

        EditDialog(
            fragment = this@EditGroupFragment,
            title = getString(R.string.app_text168),
            onConfirm = { str ->
                val verifyResult = verifyGroupName(str)
                if (verifyResult != null) {
                    ToastUtils.show(verifyResult)
                    // Leaves only the confirm lambda, so an invalid name shows its message and no
                    // request is sent.
                    return@EditDialog
                }

                rxLifeScope.launch({
                    // The device must have a deviceId. A failure here or in await() skips the rest
                    // of this block and shows the error toast at 87.
                    repository.toFixGroupName(
                        groupId = device.deviceId!!,
                        groupName = str
                    ).await()
                    // The view is redrawn from the same device object only after the list refresh
                    // completes.
                    mainVM.updateUserDeviceList(complete = {
                        when (device) {
                            is WifiGroupDevice -> setWifiGroupDevice(device)
                            is BleGroupDevice -> setBleGroupDevice(device)
                            is ZigbeeGroupDevice -> setZigbeeGroupDevice(device)
                        }
                    })
                    ToastUtils.show(getString(R.string.app_text169))
                }, {
                    ToastUtils.show(getString(R.string.app_text171))
                }, {
                    // The loading dialog opens when the call starts and is hidden at 91 whether
                    // the call succeeds or fails.
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            },
        ).showPopupWindow()
    }

    @OnClick(R.id.group_addr_con)
    fun onClickAddrCon() {
        // The chosen room appears when this fragment resumes.
        skipToFragment(GroupRoomFragment(device))
    }

    fun setBleGroupDevice(bleGroupDevice: BleGroupDevice) {
        // 设置设备类型
        GlideApp
            .with(this).load(bleGroupDevice.deviceModelIcon)
            .into(uiGroupHead)
        // 设置设备名称
        uiGroupName.text = bleGroupDevice.deviceName

        // 设置设备房间
        mainVM.indexListRooms.value?.find {
            // If the room list is null or no room matches, the address text keeps its earlier
            // value.
            it.roomId == bleGroupDevice.roomId
        }?.apply {
            uiGroupAddr.text = this.name
        }

    }

    fun setWifiGroupDevice(wifiGroupDevice: WifiGroupDevice) {
        GlideApp
            .with(this).load(wifiGroupDevice.deviceModelIcon)
            .into(uiGroupHead)
        // 设置设备名称
        uiGroupName.text = wifiGroupDevice.deviceName


        mainVM.indexListRooms.value?.find {
            it.roomId == wifiGroupDevice.roomId
        }?.apply {
            uiGroupAddr.text = this.name
        }

    }

    /**
     * Unlike the other two setters this one is private, so only this fragment can call it.
     */
    private fun setZigbeeGroupDevice(zigbeeGroupDevice: ZigbeeGroupDevice) {
        GlideApp
            .with(this).load(zigbeeGroupDevice.deviceModelIcon)
            .into(uiGroupHead)
        // 设置设备名称
        uiGroupName.text = zigbeeGroupDevice.deviceName


        mainVM.indexListRooms.value?.find {
            it.roomId == zigbeeGroupDevice.roomId
        }?.apply {
            uiGroupAddr.text = this.name
        }
    }
}
