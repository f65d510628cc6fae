/*
 * Shows the first step of editing an automation condition: a city row and a list of conditions
 * taken from a shared ConditionModel. The user picks one condition and can change the city. The
 * model comes from the constructor or, after recreation, from the JSON saved in
 * onSaveInstanceState, which onLazyLoad reads back before building any UI. The city comes from the
 * model, from the selection AutoUtils remembers, or from a location lookup. onClickNext checks the
 * city, hands the model to AutoUtils.putCondition and finishes back to CreateAutoFragment or
 * AutoInfoFragment.
 */
package com.mivirix.app.ui.page.main.index.auto.condition

import android.Manifest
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
import com.mivirix.app.AppParams
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.ConditionModel
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.CitySelectDialog
import com.mivirix.app.ui.page.main.index.auto.AutoInfoFragment
import com.mivirix.app.ui.page.main.index.auto.CreateAutoFragment
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_condition_page1)
class ConditionPage1Fragment : BaseVmFragment {
    /**
     * Must be set by the one-argument constructor or restored in onLazyLoad before anything reads
     * it.
     */
    lateinit var model: ConditionModel
    /**
     * Icon of the row currently shown as selected; it stays uninitialized until a row matches
     * keyName or is clicked.
     */
    private lateinit var currentSelectIv: ImageView

    @BindView(R.id.current_city)
    lateinit var uiCurrentCity: TextView

    @BindView(R.id.conditon_con)
    lateinit var uiCondition: ViewGroup

    constructor(model: ConditionModel) : this() {
        this.model = model
    }

    /**
     * The framework recreates the fragment through this no-argument constructor, so the model then
     * has to come from saved state.
     */
    constructor() : super()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("model", model.toJson())

    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        val saveInstanceData = instanceState

        if (saveInstanceData != null) {
            // The restored model replaces the one passed to the constructor.
            model = JSONObject.parseObject(saveInstanceData.getString("model")).toJavaObject(ConditionModel::class.java)
        }

        ImmersionBar.with(this).statusBarDarkFont(true).statusBarView(view?.findViewById(R.id.head_full_screen)).init()

        // The whole parent row is shown or hidden, not just the text.
        val uiCurrentCityP = uiCurrentCity.parent as View

        // A city is only chosen when the model has no deviceId; otherwise the city row is hidden.
        if (model.deviceId == null) {
            when {
                // In auto-info mode only the model's own city or a location lookup is used, never
                // the city AutoUtils remembers.
                AutoUtils.isAutoInfo() -> {
                    when {
                        model.cityId != null -> {
                            uiCurrentCity.text = model.cityName
                        }
                        else -> {
                            retryPosition()
                        }
                    }
                }
                (model.cityId == null || model.cityId!!.isBlank()) -> {
                    if (AutoUtils.selCityId != null && AutoUtils.selCityName != null) {

                        uiCurrentCity.text = AutoUtils.selCityName
                        model.cityId = AutoUtils.selCityId
                        model.cityName = AutoUtils.selCityName
                    } else {
                        retryPosition()
                    }
                }
                else -> {
                    uiCurrentCity.text = model.cityName

                }
            }
            uiCurrentCityP.visibility = View.VISIBLE

        } else {
            uiCurrentCityP.visibility = View.GONE
        }


        view?.findViewById<TextView>(R.id.head_title)?.text = model.parentName
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener { activity?.finish() }
        setUI()

    }

    private fun setUI() {
        // One row is inflated per condition. For conditions A and B with keyName B, row B starts
        // checked and becomes selCondition; if several rows match, the last one is the one
        // tracked.
        model.conditions.forEach {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_condition1, uiCondition, false)
            val checkImageIv = view.findViewById<ImageView>(R.id.check_image)
            if (model.keyName == it.condition) {
                currentSelectIv = checkImageIv
                checkImageIv.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                model.selCondition = it
            }
            // A click updates the model, unchecks the previously tracked icon and checks and
            // tracks this one.
            view.setOnClickListener { _ ->
                model.selCondition = it
                model.keyName = it.condition
                if (::currentSelectIv.isInitialized) currentSelectIv.setImageResource(R.mipmap.app_check_flag25_unselected)
                checkImageIv.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                currentSelectIv = checkImageIv
            }
            view.findViewById<TextView>(R.id.name).text = it.name
            uiCondition.addView(view)
        }
    }

    private fun retryPosition() {
        // Once the location permissions are granted, the repository resolves the current
        // position's city. The name is read from "adm2" and the id from "id" of the "cities"
        // object, and a failure is shown as a toast.
        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), {
            rxLifeScope.launch({
                val cityJsonPo = repository.getPositionCity().await()
                val cities = cityJsonPo.getJSONObject("cities")
                val cityName = "${cities.getString("adm2")}"
                val cityId = "${cities.getString("id")}"
                uiCurrentCity.text = cityName
                model.cityId = cityId
                model.cityName = cityName

            }, {
                ToastUtils.show(it.message)
            })
        })
    }

    /**
     * 点击下一步
     */
    @PreventQuickOnClick(R.id.next_page)
    fun onClickNext() {
        // With no deviceId, a missing city id or name blocks moving on and shows the same message.
        if (model.deviceId == null) {
            when {
                model.cityId == null -> {
                    ToastUtils.show(getString(R.string.app_text2019))
                    return
                }
                model.cityName == null -> {
                    ToastUtils.show(getString(R.string.app_text2019))
                    return
                }
            }
        }
        // Only outside auto-info mode is the city stored globally, which supplies the fallback in
        // onLazyLoad next time.
        if (!AutoUtils.isAutoInfo()) {
            AutoUtils.selCityId = model.cityId
            AutoUtils.selCityName = model.cityName
        }
        model.cndName = null
        AutoUtils.putCondition(model)
        // The destination depends on the model's own isAutoInfo, not on AutoUtils.isAutoInfo.
        if (!model.isAutoInfo()) {
            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
        } else {
            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)
        }
    }

    @PreventQuickOnClick(R.id.current_city_con)
    fun onClickPosition() {
        // The dialog opens only when login info and its countryNumberCode are both present;
        // otherwise the click does nothing.
        val loginInfoPo = repository.getLoginInfo()
        loginInfoPo?.let { contry ->
            contry.countryNumberCode?.let { count ->
                if (AppParams.citys != null) {
                    // The chosen city's name and locationId go into both the label and the model.
                    CitySelectDialog(this, model, AppParams.citys!!, {
                        uiCurrentCity.text = it.name
                        model.cityId = it.locationId
                        model.cityName = it.name
                    }).showPopupWindow()
                } else {
                    rxLifeScope.launch({
                        val cityPos = repository.getCitys(count).await()
                        CitySelectDialog(this@ConditionPage1Fragment, model, cityPos, {
                            uiCurrentCity.text = it.name
                            model.cityId = it.locationId
                            model.cityName = it.name
                        }).showPopupWindow()
                    }, {
                        ToastUtils.show(it.message)
                    }, {
                        showLoadingDialog()
                    }, {
                        hideLoadingDialog()
                    })
                }
            }
        }
    }


}
