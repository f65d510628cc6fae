/*
 * Collects a phone number and country code to bind to a user, requests a verification code, then
 * opens the code-entry screen. The user and any chosen country are saved in onSaveInstanceState
 * and restored in onLazyLoad before the views are filled. The fetched country list may replace the
 * default country only while the user has not picked one. The confirm button is enabled and
 * disabled from text-change events, and onClickConfirm checks the number before the network call.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyAccount
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.CountrySelectDialog
import com.mivirix.common.utils.toJson
import rxhttp.retry
import rxhttp.wrapper.exception.ParseException

/**
 * 绑定手机号
 */
@LayoutId(R.layout.fragment_bind_phone)
class BindPhoneFragment : BaseFragment {

    @BindView(R.id.area_code)
    lateinit var uiAreaCode: TextView

    /**
     * 手机号
     */
    @BindView(R.id.phone)
    lateinit var uiPhoneTv: EditText

    /**
     * 确定
     */
    @BindView(com.mivirix.tiny.R.id.confirm)
    lateinit var uiConfirm: RadiusButton

    /**
     * 默认国家
     */
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()

    /**
     * Set by the second constructor or restored from saved state; onClickConfirm dereferences it
     * with !!, so it must be non-null by then.
     */
    var userInfoPo: UserInfoPo? = null

    /**
     * True once a country is picked in the dialog or restored from state; while true, the fetched
     * list no longer overrides countryPo, and only then is countryPo saved.
     */
    private var countrySelected = false

    constructor() : super()

    constructor(userInfoPo: UserInfoPo) : super() {
        this.userInfoPo = userInfoPo
    }

    /**
     * The user is always written, as JSON or null; the country is written only when it was chosen,
     * so an unchosen default can still be replaced by the list after a restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userInfoPo", userInfoPo?.toJson())
        if (countrySelected) {
            outState.putString("countryPo", countryPo.toJson())
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When instanceState is non-null, the user and any chosen country are restored before the
        // area code is displayed.
        instanceState?.run {
            userInfoPo = JSONObject.parseObject(getString("userInfoPo")).toJavaObject(UserInfoPo::class.java)
            // A missing "countryPo" key means no country was chosen, so countrySelected stays
            // false.
            getString("countryPo")?.let {
                countryPo = JSONObject.parseObject(it).toJavaObject(CountryPo.CountryPoInfoPo::class.java)
                countrySelected = true
            }
        }
        setHeadCommonTvHeadEvent(null, null)
        uiAreaCode.text = "+${countryPo.areaCode}"
        rxLifeScope.launch ({
            // The list request is tried up to 3 more times. Unless the user chose a country, the last
            // entry whose numberCode equals guessCountryNumberCode wins. With no match, the default country stays.
            repository.getCountryList().retry(3).await().run {
                list.forEach {
                    if (!countrySelected && guessCountryNumberCode == it.numberCode) {
                        countryPo = it
                        uiAreaCode.text = "+${countryPo.areaCode}"
                    }
                }
            }
        })
        // Confirm starts disabled until the listener reports input.
        uiConfirm.setSelectStatus(false, false)
        // Event code 1 enables the button and 2 disables it; any other code leaves it unchanged.
        uiPhoneTv.addTextChangeListener { i, _ ->
            when (i) {
                1 -> uiConfirm.setSelectStatus(true, true)
                2 -> uiConfirm.setSelectStatus(false, false)
            }
        }
    }

    /**
     * 确定
     */
    @OnClick(R.id.confirm)
    fun onClickConfirm() {
        val phone = uiPhoneTv.text.toString()
        // A null result means the number passed the check; otherwise the returned message is shown
        // as a toast.
        when(val error = verifyAccount(phone)) {
            null -> {
                val phoneObs = phone
                rxLifeScope.launch ({
                    // Sends the number with the country's numberCode; on success it toasts and
                    // opens BindInputCodeFragment with the same number, user and country.
                    repository.toGetBindPhoneCode(phoneObs, countryPo.numberCode).await()
                    ToastUtils.show(getString(R.string.app_text197))
                    skipToFragment(BindInputCodeFragment(false, phoneObs, userInfoPo!!, 4, countryPo))
                }, {
                    // A ParseException shows its own message, and any other failure shows a
                    // generic string; the third and fourth lambdas show and hide the loading
                    // dialog around the request.
                    if (it is ParseException) {
                        ToastUtils.show(it.message)
                    } else {
                        ToastUtils.show(getString(R.string.app_text199))
                    }
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }
            else -> ToastUtils.show(error)
        }
    }

    /**
     * 选择国家
     */
    @OnClick(R.id.area_code)
    fun onClickSelectCountry() {
        // Setting countrySelected keeps a late country-list response from overwriting the user's
        // pick.
        CountrySelectDialog(this) {
            this.countryPo = it
            this.countrySelected = true
            uiAreaCode.text = "+${countryPo.areaCode}"
        }.showPopupWindow()
    }
}
