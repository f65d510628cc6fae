/*
 * A dialog for picking what kind of automation action to add: device, group or scene control. Each
 * click handler first builds the candidate list. An empty list shows a toast and leaves the dialog
 * open. Otherwise it opens the matching action fragment through SkipUtils and dismisses. Scene
 * data comes from the shared main view model; if that is not loaded yet, it is fetched from the
 * repository behind a loading dialog.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.view.View

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.page.main.index.auto.action.ActionDeviceFragment
import com.mivirix.app.ui.page.main.index.auto.action.ActionGroupFragment
import com.mivirix.app.ui.page.main.index.auto.action.ActionSceneFragment
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType

@LayoutId(R.layout.dialog_auto_add_action) class AutoAddActionDialog(context: Context) : BaseDialog(context) {
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
    }

    @OnClick(R.id.action_devicecontrol) fun onClickDeviceContrl() {
        val deviceList = DeviceManage.getAllDevice().filter {
            // Keeps non-group devices on WIFI, plus any device on WIFI_BLE. For example, a group
            // device on WIFI is dropped, while a group device on WIFI_BLE is kept.
            return@filter (it !is GroupDevice && it.getDeviceNetType() === DeviceNetType.WIFI) || it.getDeviceNetType() === DeviceNetType.WIFI_BLE
        }

        // Returning without dismiss keeps the dialog open, so the user can choose another action
        // type.
        if (deviceList.isEmpty()) {
            ToastUtils.show(getResString(R.string.app_text2117))
            return
        } else {
            SkipUtils.skip(ActionDeviceFragment())
            //关闭dialog
            dismiss()
        }
    }

    @OnClick(R.id.action_groupcontrol) fun onClickGroupContrl() {
        val deviceList =
            DeviceManage.getAllDevice().filter { it is WifiGroupDevice }
        if (deviceList.isEmpty()) {
            ToastUtils.show(getResString(R.string.app_text2118))
            return
        } else {
            SkipUtils.skip(ActionGroupFragment())
            //关闭dialog
            dismiss()
        }
    }

    @OnClick(R.id.action_scenecontrol) fun onClickSceneContrl() {
        val data = CozyLifeApplication.mainVM.screenListData.value

        // Only a null value triggers a fetch; a loaded but empty list goes to the toast branch
        // below without refetching.
        if (data == null) {
            // The loading dialog opens in onStart; errors show their message as a toast, and the
            // last lambda hides the loading dialog after success or failure.
            rxLifeScope.launch({
                val result = repository.sceneNewList.await()

                // Stores the fetched list on the view model's sceneList.
                CozyLifeApplication.mainVM.sceneList = result
                val deviceList = result

                if (deviceList.isEmpty()) {
                    ToastUtils.show(getResString(R.string.app_text2100))
                    // This leaves only the coroutine body, and the final lambda still hides the
                    // loading dialog.
                    return@launch
                } else {
                    SkipUtils.skip(ActionSceneFragment(deviceList))
                    //关闭dialog
                    dismiss()
                }


            }, { ToastUtils.show(it.message) }, onStart = { showLoadingDialog() }
            ) { hideLoadingDialog() }

        } else {
            // The cached path runs at once, without a loading dialog or network call.
            val deviceList = data
            if (deviceList.isEmpty()) {
                ToastUtils.show(getResString(R.string.app_text2100))
                return
            } else {
                SkipUtils.skip(ActionSceneFragment(deviceList))
                //关闭dialog
                dismiss()
            }
        }
    }
}
