/*
 * Builds one tappable row for each entry in the "devices" array of a condition JSON object,
 * showing the device's model icon and its "device_name". The condition arrives through the
 * one-argument constructor or is restored from saved state in onLazyLoad, and it must be set
 * before setUI runs. Tapping a row fetches a condition list by the row's "device_model_id" while a
 * loading dialog shows, then opens DeviceConditionFragment with that result and the row's JSON
 * object.
 */
package com.mivirix.app.ui.page.main.index.auto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.main.index.auto.condition.DeviceConditionFragment
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage

@LayoutId(R.layout.fragment_auto_device)
class AutoDevicesFragment : BaseVmFragment {
    /**
     * Read by setUI and onSaveInstanceState; the no-argument constructor leaves it unset, so it
     * must come from saved state.
     */
    private lateinit var condition: JSONObject

    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same "condition" key that onLazyLoad parses back after the fragment is
        // recreated.
        outState.putString("condition", condition.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A restored copy replaces any value passed to the constructor, and it is parsed before
        // setUI reads it.
        instanceState?.let {
            //恢复数据
            condition = JSONObject.parseObject(instanceState?.getString("condition"))
        }

        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(view?.findViewById(R.id.head_full_screen))
            .init()

        //title back
        view?.findViewById<View>(R.id.head_back)
            ?.setOnClickListener { activity?.finish() }

        // Runs last because it reads condition, which the restore step above may have just
        // replaced.
        setUI()
    }

    private fun setUI() {
        val devices = condition.getJSONArray("devices")
        val size = devices.size
        // An empty or zero-length array adds no rows and leaves uiCondition as it was.
        if (size > 0) {
            for (i in 0 until size) {
                val o = devices.getJSONObject(i)
                // Inflated with attachToRoot false so the row takes uiCondition's layout params;
                // it is attached later by addView.
                val inflate = LayoutInflater.from(requireContext()).inflate(
                    R.layout.item_auto_condition,
                    uiCondition,
                    false
                )
                inflate.findViewById<ImageView>(R.id.condition_icon).run {
                    // Looked up by the row's "device_id"; when no device matches, the icon source
                    // given to Glide is null.
                    val device = DeviceManage.findDeviceById(o.getString("device_id"))

                    GlideApp.with(this@AutoDevicesFragment)
                        .load(device?.getDeviceModelIcon())
                        .into(this)
                }

                inflate.setOnClickListener {
                    // Callbacks in order: the request block, an error handler that toasts the
                    // message, then show and hide of the loading dialog around the request.
                    rxLifeScope.launch(
                        {
                            //用model_id 获取 条件列表
                            repository.apply {
                                // The model id comes from the tapped row's JSON, so each row
                                // requests the list for its own model.
                                val autoDeviceConditionById =
                                    getAutoDeviceConditionById(o.getInteger("device_model_id"))
                                val result = autoDeviceConditionById.await()
                                SkipUtils.skip(DeviceConditionFragment(result, o))
                            }
                        },
                        { ToastUtils.show(it.message) },
                        { showLoadingDialog() },
                        { hideLoadingDialog() }
                    )
                }

                inflate.findViewById<TextView>(R.id.auto_dev_name).apply {
                    text = o.getString("device_name")
                }

                uiCondition.addView(inflate)
            }
        }

    }


    constructor()
    constructor(condition: JSONObject) {
        this.condition = condition
    }
}
