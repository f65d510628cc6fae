/*
 * Lists the devices in a scene after it runs, one row per device, under the scene's name. Group
 * endpoints are added first, then single-device endpoints. Each one is looked up by id through
 * `DeviceManage`, and rows are built only for ids that resolve. Each row shows the model icon, the
 * name, an open or closed text, an online marker and a group badge. The right button closes the
 * dialog.
 */
package com.mivirix.app.ui.page.alert

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.oupespower.app.R

import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device

@LayoutId(R.layout.dialog_scene_execute_result)
class SceneExecuteResultDialog(fragment:Fragment, private val sceneNewPo: SceneNewPo): BaseDialog(fragment) {
    @BindView(com.mivirix.net.R.id.title)
    lateinit var uiTitle: TextView

    @BindView(R.id.scene_execute_list)
    lateinit var uiCon: ViewGroup

    @BindView(R.id.temple_right_btn)
    lateinit var uiRightBtn: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        uiTitle.text = sceneNewPo.sceneName
        // Both endpoint lists must be non-null, or the `!!` throws before any row is added. Ids
        // with no matching device are skipped, so the list can have fewer rows than endpoints.
        for (item in sceneNewPo!!.deviceGroupEndpoint!!) {
            val device = DeviceManage.findDeviceById(item.groupId)?: continue
            addDeviceToView(device)
        }
        for (item in sceneNewPo!!.deviceEndpoint!!) {
            val device = DeviceManage.findDeviceById(item.deviceId)?: continue
            addDeviceToView(device)
        }
    }

    /**
     * Inflates a row with `uiCon` as the parent but without attaching it, fills in its views, then
     * appends it. Rows appear in the order the endpoints were passed.
     */
    fun addDeviceToView(device: Device) {
        val newView =
            LayoutInflater.from(context).inflate(R.layout.item_scene_execute_list, uiCon, false)
        val deviceImage = newView.findViewById<ImageView>(R.id.item_scene_device_image)
        val deviceName = newView.findViewById<TextView>(R.id.item_secne_setting_device_name)
        val statusText = newView.findViewById<TextView>(R.id.item_secne_status)
        val switchView = newView.findViewById<ImageView>(R.id.item_scene_switch)
        val groupIcon = newView.findViewById<ImageView>(R.id.group_iv)
        GlideApp.with(newView).load(getDeviceModelIcon(device)).into(deviceImage)
        deviceName.text = device.deviceName
        // Only `checkOpen` equal to 1 picks the first text; 0 and any other value give the second.
        statusText.text = when (device.checkOpen) {
            1 -> getResString(R.string.app_text530)
            else -> getResString(R.string.app_text531)
        }
        // In the same way, only `checkOnline` equal to 1 shows the selected flag icon, and every
        // other value shows the other icon.
        val i = when (device.checkOnline) {
            1 -> R.mipmap.app_check_flag25_blue_selected
            else -> R.mipmap.scene_delete
        }
        GlideApp.with(newView).load(i).into(switchView)
        uiCon.addView(newView)
        // The badge is shown only for `GroupDevice` instances, so group endpoints can be told
        // apart from single devices.
        if (device is GroupDevice) {
            groupIcon.visibility = View.VISIBLE
        } else {
            groupIcon.visibility = View.GONE
        }
    }


    @OnClick(R.id.temple_right_btn)
    fun onClickBtn() {
        dismiss()
    }
}
