/*
 * Lets the user choose which devices belong to a group device and saves the change. On lazy load
 * it adds one inflated row for each common-type device with the given product id, checked when
 * that device is already in the group. Each row's checkbox observer adds its device to
 * selectedDevices or removes it, so the list follows the checked rows. The header's right button
 * saves: it diffs the selection against the group's members, sends the additions and removals,
 * refreshes the user's device list, updates the local group and closes the activity.
 */
package com.mivirix.app.ui.page.group

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.deviceType
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.common.utils.getResColor
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_group_select_device)
class GroupSelectDeviceFragment(private val productId: String, private val device: Device) : BaseVmFragment() {

    @BindView(R.id.select_device_con)
    lateinit var uiSelectDeviceCon: ViewGroup
    /**
     * Changed only by the checkbox observers registered in addGroupToView; onClickSave compares it
     * with the group's members.
     */
    var selectedDevices: MutableList<Device> = mutableListOf()

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text162), getString(R.string.app_text164), rightClick = {
            onClickSave()
        })
        view?.findViewById<TextView>(R.id.head_right_text)?.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))
        // Only Wifi and BLE group devices get rows; for any other device the list stays empty.
        if (device is WifiGroupDevice) {
            DeviceManage.allDevice.filter { it.produceId == productId && it.deviceType == DeviceType.COMMON }.forEach {
                addGroupToView((device as WifiGroupDevice).groupDevices, it)
            }
        } else if (device is BleGroupDevice) {
            DeviceManage.allDevice.filter { it.produceId == productId && it.deviceType == DeviceType.COMMON }.forEach {
                addGroupToView((device as BleGroupDevice).groupDevices, it)
            }
        }
    }

    /**
     * Takes the group's current members and one candidate device; membership is tested with
     * List.contains, so it relies on Device equality.
     */
    fun addGroupToView(devices: List<Device>, dev: Device) {
        val con = LayoutInflater.from(context).inflate(R.layout.item_select_group_device_list, uiSelectDeviceCon, false)
        GlideApp.with(con.findViewById<ImageView>(R.id.group_device_list_icon)).load(dev.deviceModelIcon).into(con.findViewById<ImageView>(R.id.group_device_list_icon))
        con.findViewById<TextView>(R.id.group_device_list_name).text = dev.deviceName
        con.findViewById<CheckBoxImage>(R.id.group_device_list_switch).apply {
            checkedObservable.observe(this@GroupSelectDeviceFragment) {
                if (it) {
                    selectedDevices.add(dev)
                } else {
                    selectedDevices.remove(dev)
                }
            }
            // The initial checked state comes from current group membership.
            if (devices.contains(dev)) {
                setCheckedStatus(true)
            } else {
                setCheckedStatus(false)
            }
            // Tapping the checkbox or the whole row toggles the same state; a null value counts as
            // unchecked, so the first tap checks it.
            setOnClickListener {
                setCheckedStatus(checkedObservable.value != true)
            }
        }
        con.setOnClickListener {
            con.findViewById<CheckBoxImage>(R.id.group_device_list_switch).apply {
                setCheckedStatus(checkedObservable.value != true)
            }
        }
        uiSelectDeviceCon.addView(con)
    }

    private fun onClickSave() {
        // An empty selection is rejected with a toast and nothing is sent.
        if (selectedDevices.isEmpty()) {
            ToastUtils.show(getString(R.string.app_text165))
        } else {
            rxLifeScope.launch({
                if (device is GroupDevice) {
                    val db = device.groupDevices
                    // newly selected devices are added, deselected group members are removed
                    val add = selectedDevices.filter { !db.contains(it) }.map { it.deviceId!! }
                    val del = db.filter { !selectedDevices.contains(it) }.map { it.deviceId!! }
                    // await suspends until the request completes; the local group is updated only
                    // after it succeeds, and a failure skips to the error block, leaving local
                    // state unchanged.
                    repository.toFixGroup(device.deviceId!!, null, null, add.toTypedArray(), del.toTypedArray()).await()
                    mainVM.updateUserDeviceList()
                    (device as GroupDevice).removeDevices(del)
                    (device as GroupDevice).addDevices(add)
                    ToastUtils.show(getString(R.string.app_text166))
                    activity?.finish()
                }
            }, {
                // A ParseException shows its message; other failures are shown as a toast too.
                if (it is ParseException) {
                    ToastUtils.show(it.message)
                } else {
                    ToastUtils.show(it.localizedMessage ?: it.toString())
                }
            }, {
                // The third and fourth blocks run when the coroutine starts and ends, showing and
                // then hiding the loading dialog.
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }
    }
}
