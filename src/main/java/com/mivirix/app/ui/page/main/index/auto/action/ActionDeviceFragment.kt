/*
 * Lists every known device that is a WifiBleDevice or SingleWifiDevice and not a GroupDevice, as a
 * row with model icon and name. Each row's mask and imageView19 reflect the device's online flag,
 * and an observer tied to the fragment lifecycle keeps them updated. Tapping an offline device
 * only shows a toast. Otherwise it opens the device's scene page with an AutoTinyTitleView whose
 * action reads the device property, passes the model to AutoUtils.putDirection and finishes the
 * activity.
 */
package com.mivirix.app.ui.page.main.index.auto.action

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.oupespower.app.R
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.mpaas.cnav.AutoTinyTitleView
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.GetDevicePropertyUtils
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice

@LayoutId(R.layout.fragment_action_device)
class ActionDeviceFragment : BaseVmFragment() {


    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    override fun onLazyLoad() {
        super.onLazyLoad()

        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(view?.findViewById(R.id.head_full_screen))
            .init()

        //title back
        view?.findViewById<View>(R.id.head_back)
            ?.setOnClickListener { activity?.finish() }

        setUI()
    }

    private fun setUI() {
        // GroupDevice is excluded even if it also matches one of the two Wi-Fi types.
        val collection = DeviceManage.getAllDevice().filter {
            it !is GroupDevice && (it is WifiBleDevice || it is SingleWifiDevice)
        }

        collection.forEach {
            val inflate = LayoutInflater.from(requireContext()).inflate(
                R.layout.item_auto_condition,
                uiCondition,
                false
            )

            inflate.findViewById<ImageView>(R.id.condition_icon).run {
                GlideApp.with(this@ActionDeviceFragment)
                    .load(it.getDeviceModelIcon())
                    .into(this)
            }

            // The click argument is ignored, so it here still refers to the device of this row.
            inflate.setOnClickListener { _ ->
                if (it.checkOnline == 0) {
                    ToastUtils.show(getString(R.string.app_text2016))
                } else {

                    it.openSceneMpass(
                        AutoTinyTitleView(requireContext()) {
                            // Callbacks in order: success, loading start, loading end and error;
                            // on success only the model is used and property is ignored.
                            GetDevicePropertyUtils.getDeviceProperty(
                                lifecycle,
                                it,
                                { model, property ->
                                    AutoUtils.putDirection(model)
                                    // Closes the whole host activity once the chosen model has
                                    // been stored.
                                    activity?.finish()
                                },
                                { showLoadingDialog() },
                                { hideLoadingDialog() },
                                { ToastUtils.show(it.message) }
                            )
                        }
                    )

                }
            }


            inflate.findViewById<TextView>(R.id.auto_dev_name).apply {
                text = it.deviceName
            }

            // The mask and imageView19 are always set to opposite visibilities: online rows hide
            // the mask and show imageView19.
            val maskView = inflate.findViewById<View>(R.id.item_mask)
            if (it.checkOnline == 1) {
                maskView.visibility = View.GONE
                inflate.findViewById<View>(R.id.imageView19).visibility = View.VISIBLE
            } else {
                maskView.visibility = View.VISIBLE
                inflate.findViewById<View>(R.id.imageView19).visibility = View.GONE
            }
            // Bound to the fragment lifecycle and applies the same rule as above on each online
            // change; each row's observer captures its own maskView and inflate.
            it.onlineObverse.addObserver(lifecycle, { owner, _ ->
                if (it.checkOnline == 1) {
                    maskView.visibility = View.GONE
                    inflate.findViewById<View>(R.id.imageView19).visibility = View.VISIBLE
                } else {
                    maskView.visibility = View.VISIBLE
                    inflate.findViewById<View>(R.id.imageView19).visibility = View.GONE
                }
            })


            uiCondition.addView(inflate)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
