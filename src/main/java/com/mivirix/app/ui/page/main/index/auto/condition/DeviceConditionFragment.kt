/*
 * Lists the automation conditions offered by one device and opens an editor page for the one
 * tapped. The condition list and the device's JSON come in through the secondary constructor, are
 * written to the instance state as JSON strings, and are parsed back in onLazyLoad when a saved
 * state is found, before the status bar and back button are set up. setUI then inflates one row
 * per condition into uiCondition. A row's click builds a ConditionModel from that condition plus
 * the device's id, name and model id, then opens ConditionPage1Fragment or ConditionPage2Fragment
 * according to valueType.
 */
package com.mivirix.app.ui.page.main.index.auto.condition

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.mivirix.app.lib.http.pojo.AutoConditionPo
import com.mivirix.app.lib.utils.ConditionModel
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_auto_device)
class DeviceConditionFragment() : BaseVmFragment() {

    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    private lateinit var deviceJson: JSONObject
    private lateinit var conditions: List<AutoConditionPo>

    constructor(conditions: List<AutoConditionPo>, deviceJson: JSONObject) : this() {
        this.conditions = conditions
        this.deviceJson = deviceJson
    }

    /**
     * Both values are stored as JSON strings because a List and a JSONObject cannot go into a
     * Bundle directly; onLazyLoad parses them back with fastjson.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("conditions", conditions.toJson())
        outState.putString("deviceJson", deviceJson.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        val savedInstanceState = getInstanceState()
        if (savedInstanceState != null) {

            val value = savedInstanceState.getString("conditions")
            conditions = JSONObject.parseArray(value).toJavaList(AutoConditionPo::class.java)

            val value1 = savedInstanceState.getString("deviceJson")
            deviceJson = JSONObject.parseObject(value1)
        }
        ImmersionBar.with(this).statusBarDarkFont(true)
            .apply {
                this.statusBarView(view?.findViewById(R.id.head_full_screen))
            }.init()
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        setUI()
    }

    private fun setUI() {
        var index = 0
        conditions.run {
            // Rows are appended in list order, and an empty list adds no rows.
            while (index < size) {
                val d = get(index)
                index++
                val device = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_auto_condition2, uiCondition, false).apply {
                        setOnClickListener {
                            // valueType is taken from the tapped condition and only decides which
                            // page opens below.
                            val valueType = d.valueType

                            val conditionModel = ConditionModel()

                            conditionModel.conditions = d.conditions
                            // The first sub-condition is preselected, so the click throws if
                            // d.conditions is empty.
                            conditionModel.selCondition =
                                d.conditions[0]
                            conditionModel.parentName = d.keyName ?: ""

                            // The device fields are read from fixed keys of deviceJson.
                            conditionModel.deviceId = deviceJson.getString("device_id")
                            conditionModel.deviceName = deviceJson.getString("device_name")
                            conditionModel.deviceModelId =
                                deviceJson.getInteger("device_model_id")
                            // cndType is 0 here, while WeatherConditionFragment uses 1.
                            conditionModel.cndType = 0
                            // This test reads the model's own valueType, not d.valueType. When it
                            // is 1 the key is the sub-condition's condition unchanged; otherwise
                            // _lt is appended, so a condition "temp" becomes "temp_lt".
                            if (conditionModel.valueType == 1) {
                                conditionModel.keyName = "${conditionModel.selCondition.condition}"

                            } else {
                                conditionModel.keyName =
                                    "${conditionModel.selCondition.condition}_lt"

                            }
                            // Only valueType 1 and 2 open a page, and any other value makes the
                            // click do nothing.
                            when (valueType) {
                                1 -> {
                                    SkipUtils.skip(ConditionPage1Fragment(conditionModel))
                                }
                                2 -> {
                                    SkipUtils.skip(ConditionPage2Fragment(conditionModel))
                                }
                            }
                        }
                    }
                device.findViewById<TextView>(R.id.name).text = d.keyName
                uiCondition.addView(device)
            }
        }

    }

}
