/*
 * Lists the weather conditions an automation can use and opens an editor page for the one tapped.
 * The list is written to the instance state as JSON and parsed back in onLazyLoad. After that, the
 * status bar and back button are set up, the list is loaded from getWeatherCondition, and setUI
 * runs. setUI inflates one row per condition into uiCondition and tags each row with its
 * condition. A row's click builds a ConditionModel with cndType 1 and opens ConditionPage1Fragment
 * or ConditionPage2Fragment according to valueType.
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
import com.mivirix.app.lib.utils.getWeatherCondition
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_weather_change)
class WeatherConditionFragment : BaseVmFragment() {

    @BindView(R.id.weather_condition)
    lateinit var uiCondition: ViewGroup


    private lateinit var condition: List<AutoConditionPo>

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The list is saved as a JSON string so that fastjson can rebuild it in onLazyLoad.
        outState.putString("condition", condition.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        val savedInstanceState = getInstanceState()
        if (savedInstanceState != null) {
            val value = savedInstanceState.getString("condition")
            condition = JSONObject.parseArray(value).toJavaList(AutoConditionPo::class.java)
        }
        ImmersionBar.with(this).statusBarDarkFont(true)
            .apply {
                this.statusBarView(view?.findViewById(R.id.head_full_screen))
            }.init()
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        // This is assigned after the restore step, so the rows shown come from getWeatherCondition
        // whether or not a saved state was found.
        condition = getWeatherCondition()
        setUI()
    }

    private fun setUI() {
        var index = 0
        condition.run {
            while (index < size) {
                val d = get(index)
                index++
                val device = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_auto_condition2, uiCondition, false).apply {
                        // Each row carries its AutoConditionPo as its tag, so code that holds the
                        // view can get the condition back.
                        this.tag = d
                        setOnClickListener {
                            val valueType = d.valueType

                            val conditionModel = ConditionModel()

                            conditionModel.conditions = d.conditions
                            // The first entry is preselected, and the click throws if d.conditions
                            // is empty.
                            conditionModel.selCondition = d.conditions[0]
                            conditionModel.parentName = d.keyName ?: ""

                            // cndType is 1 here where the device list uses 0, and no device id,
                            // name or model id is filled in.
                            conditionModel.cndType = 1
                            // As in the device list, the key depends on the model's own valueType.
                            // Here it uses the sub-condition's keyName, with _lt appended unless
                            // that value is 1.
                            if (conditionModel.valueType == 1) {
                                conditionModel.keyName = "${conditionModel.selCondition.keyName}"

                            } else {
                                conditionModel.keyName = "${conditionModel.selCondition.keyName}_lt"

                            }
                            // Only valueType 1 and 2 open a page, and other values leave the click
                            // without effect.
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
