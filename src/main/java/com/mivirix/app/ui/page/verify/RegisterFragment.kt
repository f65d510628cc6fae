/*
 * Runs the registration step where the user enters an email or phone account and picks a country
 * before requesting a verification code. The country starts as the default, then a network lookup
 * may replace it with the entry matching the guessed number code, unless the user already chose
 * one. A user choice is saved to the instance state as JSON and restored in onLazyLoad. Clicking
 * the button validates the account, sends an email or phone code, and only then opens the
 * code-input page.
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
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.checkEmail
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyAccount
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.CountrySelectDialog
import com.mivirix.common.utils.toJson
import rxhttp.retry

/**
 * 注册页面
 */
@LayoutId(R.layout.fragment_register)
class RegisterFragment : BaseFragment() {


    @BindView(R.id.register_email)
    lateinit var uiAccount: EditText

    @BindView(R.id.register_country)
    lateinit var uiCountry: TextView

    @BindView(R.id.register_btn)
    lateinit var uiRadiusButton: RadiusButton

    //需验证的国家
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()

    /**
     * Set only by a user pick or a restore; it stops the country-list result from overwriting that
     * choice and decides whether the country is saved.
     */
    private var countrySelected = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An unpicked country is not saved, so after a restore the guessed-code lookup runs again
        // and picks it afresh.
        if (countrySelected) {
            outState.putString("countryPo", countryPo.toJson())
        }
    }

    /**
     * 懒加载初始化页面
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
        // Runs before the list request starts, so a restored country already has countrySelected
        // set when the list arrives.
        instanceState?.getString("countryPo")?.let {
            countryPo = JSONObject.parseObject(it).toJavaObject(CountryPo.CountryPoInfoPo::class.java)
            countrySelected = true
            uiCountry.text = countryPo.showName
        }
        rxLifeScope.launch({
            // Retried up to three times. Unless the user chose a country, the last entry matching
            // the guessed code wins; with no match the default country stays.
            repository.getCountryList().retry(3).await().run {
                for (po in list) {
                    if (!countrySelected && guessCountryNumberCode == po.numberCode) {
                        countryPo = po
                        uiCountry.text = po.showName
                    }
                }
            }
        })


        // The button starts unselected; only text-change events from the account field toggle it.
        uiRadiusButton.setSelectStatus(false, false)
        uiAccount.addTextChangeListener { changeType, changedText ->
            when (changeType) {
                // Change type 1 selects the button and type 2 unselects it; any other type leaves
                // the button as it is.
                1 -> {
                    uiRadiusButton.setSelectStatus(true, true)
                }
                2 -> {
                    uiRadiusButton.setSelectStatus(false, false)
                }
            }
        }
    }


    /**
     * 点击发送验证码
     */
    @PreventQuickOnClick(R.id.register_btn)
    fun onClickBtn() {

        if (countryPo == null) {
            ToastUtils.show(getString(R.string.app_text209))
            return
        }

        //check account
        val account = uiAccount.text.toString().trim()

        // A null result means the account passed validation; any other result is shown as the
        // toast message.
        verifyAccount(account).run {
            if (this == null) {
                //check success
                val isEmail = checkEmail(account)

                // The loading dialog opens before the request and closes when it ends; a failed
                // send shows its message and skips the page change.
                rxLifeScope.launch({
                    //email
                    if (isEmail) {
                        repository.toSendEmailCodeWithRegister(account, countryPo.numberCode).await()
                    }
                    //phone
                    else {
                        repository.toSendPhoneCodeWithRegister(account, countryPo.numberCode).await()
                    }
                    // The next page receives the current country and the email-or-phone flag, so
                    // it works with the same choice used for the send.
                    skipToFragment(RegisterInputCodeFragment(isEmail = isEmail, account = account, countryPo = countryPo))
                }, {
                    ToastUtils.show(it.message.toString())
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            } else {
                //error show
                ToastUtils.show(this)
            }
        }
    }

    /**
     * 选择国家
     */
    @OnClick(R.id.register_country)
    fun onClickCountry() {

        // The callback sets countrySelected, so a country list that arrives later cannot replace
        // the user's choice.
        CountrySelectDialog(this) {
            countryPo = it
            countrySelected = true
            uiCountry.text = it.showName
        }.showPopupWindow()
    }
}
