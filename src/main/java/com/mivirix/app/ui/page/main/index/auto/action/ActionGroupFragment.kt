/*
 * Lists every WiFi group device from DeviceManage as a tappable row that shows the device's model
 * icon and name inside uiCondition. Tapping a row calls openSceneMpass with an AutoTinyTitleView.
 * That view's callback fetches the group's property, stores the returned model as a direction in
 * AutoUtils, and then returns to the create or info page for the automation.
 */
package com.mivirix.app.ui.page.main.index.auto.action

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.oupespower.app.R
import com.gyf.immersionbar.ImmersionBar
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.mpaas.cnav.AutoTinyTitleView
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.GetDevicePropertyUtils
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.main.index.auto.AutoInfoFragment
import com.mivirix.app.ui.page.main.index.auto.CreateAutoFragment
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.net.device.DeviceManage

@LayoutId(R.layout.fragment_action_group)
class ActionGroupFragment : BaseVmFragment() {

    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    /**
     * Styles the status bar with dark icons over head_full_screen and makes head_back close the
     * host activity. Only after that does it build the rows.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        ImmersionBar.with(this).statusBarDarkFont(true)
            .statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        view?.findViewById<View>(R.id.head_back)?.apply {
            setOnClickListener {
                activity?.finish()
            }
        }

        setUI()
    }

    private fun setUI() {
        // Only WifiGroupDevice entries are kept, so an empty result leaves uiCondition with no
        // rows.
        val deviceList = DeviceManage.allDevice.filterIsInstance<WifiGroupDevice>()
        for (device in deviceList) {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition, uiCondition, false)
            val conditionIcon = view.findViewById<ImageView>(R.id.condition_icon)
            val icon = device.deviceModelIcon
            GlideApp.with(this).load(icon).into(conditionIcon)
            view.setOnClickListener {
                device.openSceneMpass(AutoTinyTitleView(requireContext()){
                    // The model m from the property lookup becomes a direction in AutoUtils.
                    // isAutoInfo then picks which page to return to, the same choice
                    // ActionSceneFragment makes on Next.
                    GetDevicePropertyUtils.getGroupPerperty(lifecycle, device) { m, _ ->
                        AutoUtils.putDirection(m)
                        if (!AutoUtils.isAutoInfo()) {
                            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
                        } else {
                            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)
                        }
                    }
                })

            }
            view.findViewById<TextView>(R.id.auto_dev_name).text = device.deviceName
            uiCondition.addView(view)
        }
    }

}
