/*
 * Edits one numeric automation condition held in a shared ConditionModel: a seek bar picks a value
 * between the condition's min and max, and three tabs choose less-than, equal or greater-than by
 * suffixing the key name. Conditions without a device id also need a city, which comes from the
 * model, from the city last remembered in AutoUtils, or from a location lookup. Every choice is
 * written straight into the model. onSaveInstanceState saves the model as JSON, and onLazyLoad
 * restores it before setUI reads it. The next button checks the city, passes the model to
 * AutoUtils.putCondition and calls ActivityUtils.finishToActivity with the creation or info
 * screen's name.
 */
package com.mivirix.app.ui.page.main.index.auto.condition

import android.Manifest
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.noober.background.drawable.DrawableCreator
import com.mivirix.app.AppParams
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.ConditionModel
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.CitySelectDialog
import com.mivirix.app.ui.page.main.index.auto.AutoInfoFragment
import com.mivirix.app.ui.page.main.index.auto.CreateAutoFragment
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_condition_page2)
class ConditionPage2Fragment() : BaseVmFragment() {

    @BindView(R.id.current_value)
    lateinit var uiCurrentValue: TextView

    @BindView(R.id.current_value_unit)
    lateinit var uiCurrentUnit: TextView

    @BindView(R.id.current_min)
    lateinit var uiMin: TextView

    @BindView(R.id.current_max)
    lateinit var uiMax: TextView

    @BindView(R.id.seekbar)
    lateinit var uiSeek: SeekBar

    @BindView(R.id.current_city)
    lateinit var uiCurrentCity: TextView

    @BindView(R.id.ui_lt)
    lateinit var uiLt: TextView

    @BindView(R.id.ui_eq)
    lateinit var uiEq: TextView

    @BindView(R.id.ui_gt)
    lateinit var uiGt: TextView

    /**
     * One lazily built rounded drawable is shared by all three tabs; resetTab removes it from
     * every tab before one tab takes it again.
     */
    private val tabBgSelect: Drawable by lazy {
        DrawableCreator.Builder()
                .setSolidColor(getResColor(R.color.cozylife_theme_blue_548CFF))
                .setCornersRadius(ScreenUtils.dip2px(20f))
                .build()
    }

    /**
     * Set either by the secondary constructor or from saved state; reading it before either has
     * happened throws UninitializedPropertyAccessException.
     */
    private lateinit var model: ConditionModel

    /**
     * Android re-creates fragments through the no-argument constructor, so after re-creation the
     * model comes only from the "model" key in saved state.
     */
    constructor(model: ConditionModel) : this() {
        this.model = model
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("model", model.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // When saved state exists, the model is rebuilt from its JSON and replaces any model given
        // to the constructor.
        instanceState?.run {
            model = JSONObject.parseObject(instanceState?.getString("model")).toJavaObject(ConditionModel::class.java)
        }

        with(ImmersionBar.with(this)) {
            statusBarDarkFont(true)
            statusBarView(view?.findViewById(R.id.head_full_screen))
            init()
        }

        // The city row is the parent view of the city label, and it is shown only for conditions
        // that have no device id.
        uiCurrentCity.parent.let {
            it as View
        }.apply {
            visibility = if (model.deviceId == null) {
                // In auto-info mode only the model's own city is used, and that check accepts a
                // blank id. Otherwise a blank id falls through to the city stored in AutoUtils by
                // onClickNext, and only then to a location lookup.
                if (AutoUtils.isAutoInfo()) {
                     if (model.cityId != null) {
                         uiCurrentCity.text = model.cityName
                     } else {
                         retryPosition()
                     }
                } else {
                    if (model.cityId != null && model.cityId?.isNotBlank() == true) {
                        uiCurrentCity.text = model.cityName
                    } else if (AutoUtils.selCityId != null && AutoUtils.selCityName != null) {
                        uiCurrentCity.text = AutoUtils.selCityName
                        model.cityId = AutoUtils.selCityId
                        model.cityName = AutoUtils.selCityName
                    } else {
                        retryPosition()
                    }
                }

                View.VISIBLE
            } else {
                View.GONE
            }
        }

        view?.findViewById<TextView>(R.id.head_title)?.text = model.parentName

        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }

        setUI()
    }

    // Locates the current city once location permission is granted
    private fun retryPosition() {
        // After location permission is granted, the repository's position city is read. Its
        // "cities" object supplies "adm2" as the name and "id" as the id, and both are written
        // into the model. On failure the error message is shown as a toast.
        requestPermission(
                arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
        ) {
            rxLifeScope.launch({
                getRepository().getPositionCity().await().let {
                    val latlongcity = it.getJSONObject("cities")
                    val cityName = "${latlongcity.getString("adm2")}"
                    val cityId = "${latlongcity.getString("id")}"
                    uiCurrentCity.text = cityName

                    model.cityId = cityId
                    model.cityName = cityName
                }
            }, {
                ToastUtils.show(it.message)
            })
        }
    }

    /**
     * The seek bar runs from 0 to max - min, and its progress is shifted by min. With min 10 and
     * max 40 the bar's max is 30, and a progress of 5 shows 15 with the unit.
     */
    private fun setUI() {
        val min = model.selCondition.min
        val max = model.selCondition.max
        val unit = model.selCondition.unit

        uiMin.text = "$min$unit"
        uiMax.text = "$max$unit"
        uiSeek.max = max - min

        // The listener is attached before progress is assigned below, so that assignment passes
        // through onProgressChanged, which fills the value label and model.value.
        uiSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val currentValue = min + progress
                uiCurrentValue.text = "$currentValue"
                uiCurrentUnit.text = unit

                model.value = "$currentValue"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // A stored value puts the thumb back where it was. Without one, the thumb starts at the
        // midpoint: min 10 and max 40 give progress 15, which is the value 25.
        uiSeek.progress = (model.value?.let {
            it.toInt() - min
        } ?: ((max - min) / 2))

        // The suffix of the existing key picks the tab, and keys without "_lt" or "_gt" fall back
        // to equal. The chosen click handler then rebuilds keyName from selCondition.keyName, so
        // the suffix is not repeated.
        model.keyName.let {
            when {
                it?.contains("_lt") == true -> onClickLt()
                it?.contains("_gt") == true -> onClickGt()
                else -> onClickEq()
            }
        }

    }

    /**
     * Each tab handler clears all tabs, highlights its own tab and writes the base key name plus
     * its operator suffix.
     */
    @OnClick(R.id.ui_lt)
    fun onClickLt() {
        resetTab()
        uiLt.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
        uiLt.background = tabBgSelect

        model.keyName = "${model.selCondition.keyName}_lt"
    }

    @OnClick(R.id.ui_eq)
    fun onClickEq() {
        resetTab()
        uiEq.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
        uiEq.background = tabBgSelect

        model.keyName = "${model.selCondition.keyName}_eq"
    }

    @OnClick(R.id.ui_gt)
    fun onClickGt() {
        resetTab()
        uiGt.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
        uiGt.background = tabBgSelect

        model.keyName = "${model.selCondition.keyName}_gt"
    }

    private fun resetTab() {
        uiLt.setTextColor(getResColor(R.color.cozylife_color_ff222222))
        uiLt.background = null

        uiEq.setTextColor(getResColor(R.color.cozylife_color_ff222222))
        uiEq.background = null

        uiGt.setTextColor(getResColor(R.color.cozylife_color_ff222222))
        uiGt.background = null
    }

    @PreventQuickOnClick(R.id.btn_order)
    fun onClickNext() {
        // A city is required only when there is no device id, and a missing id or a missing name
        // blocks saving with the same message.
        if (model.deviceId == null) {

            if (model.cityId == null) {
                ToastUtils.show(getString(R.string.app_text2019))
                return
            }

            if (model.cityName == null) {
                ToastUtils.show(getString(R.string.app_text2019))
                return
            }
        }

        // Outside auto-info mode the city is remembered in AutoUtils, and onLazyLoad uses it as
        // the fallback for the next condition.
        if (!AutoUtils.isAutoInfo()) {
            AutoUtils.selCityId = model.cityId
            AutoUtils.selCityName = model.cityName
        }

        model.cndName = null
        AutoUtils.putCondition(model)

        // The screen to return to is chosen by the model's own isAutoInfo, not by the AutoUtils
        // check used above.
        if (!model.isAutoInfo()) {
            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
        } else {
            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)
        }
    }

    @PreventQuickOnClick(R.id.current_city)
    fun onClickPosition() {
        // Nothing happens without login info that has a country code. The city list comes from
        // AppParams.citys when that is set. Otherwise it is fetched for the country code, with a
        // loading dialog shown at the start and hidden at the end. Either dialog writes the chosen
        // city's name and locationId into the label and the model.
        getRepository().getLoginInfo()?.run {
            countryNumberCode?.apply {
                val cityArray = AppParams.citys
                if (cityArray != null) {
                    CitySelectDialog(this@ConditionPage2Fragment, model, cityArray) {
                        uiCurrentCity.text = it.name
                        model.cityId = it.locationId
                        model.cityName = it.name
                    }.showPopupWindow()
                } else {
                    rxLifeScope.launch({
                        getRepository().getCitys(this@apply).await().also {

                            CitySelectDialog(this@ConditionPage2Fragment, model, it) {
                                uiCurrentCity.text = it.name
                                model.cityId = it.locationId
                                model.cityName = it.name
                            }.showPopupWindow()
                        }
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
