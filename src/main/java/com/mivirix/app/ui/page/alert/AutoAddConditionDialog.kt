/*
 * Offers two ways to add an automation condition. Weather opens the weather condition screen at
 * once and closes the dialog. Device first fetches the automation device list and opens the device
 * screen only when that list has entries. The dialog closes only after a screen is opened, so an
 * empty list or a failed request leaves it showing, with a toast.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.view.View
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.page.main.index.auto.AutoDevicesFragment
import com.mivirix.app.ui.page.main.index.auto.condition.WeatherConditionFragment
import com.mivirix.common.utils.getResString

@LayoutId(R.layout.dialog_auto_add_condition)
class AutoAddConditionDialog(context: Context) : BaseDialog(context) {
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
    }


    @OnClick(R.id.tv_condition_weather)
    fun onClickConditionWeather(){
        SkipUtils.skip(WeatherConditionFragment())
        dismiss()
    }

    @OnClick(R.id.tv_condition_device)
    fun onClickConditionDevice(){
        // The four lambdas are the body, the error handler, the start hook and the finish hook.
        // The loading dialog is shown before the request and hidden whether the request succeeds
        // or fails.
        rxLifeScope.launch({
            val autoDevices =
                repository.getAutoDevice().await() as JSONObject
            val deviceArray = autoDevices.getJSONArray("devices")
            // A missing "devices" key counts as empty too, so the dialog stays open with a toast
            // instead of opening an empty device screen.
            if (deviceArray.isNullOrEmpty()) {
                ToastUtils.show(getResString(R.string.app_text2117))
                return@launch
            }
            SkipUtils.skip(AutoDevicesFragment(autoDevices))
            dismiss()
        }, {
            ToastUtils.show(it.message)
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }
}
