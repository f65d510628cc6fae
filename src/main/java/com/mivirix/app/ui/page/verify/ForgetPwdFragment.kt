/*
 * Collects the account (email or phone) for password recovery and requests a verification code for
 * it. The account and country come from the constructor or, after recreation, from the saved
 * Bundle restored in onLazyLoad, which also wires the input so the get-code button follows the
 * text state. onClickCountry replaces countryPo from a dialog, and onClickGetCode validates the
 * input, sends an email or phone code and then opens ForgetInputCodeFragment with the same
 * account, type and country.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.CountryPo.CountryPoInfoPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.checkEmail
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyAccount
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.CountrySelectDialog
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson

/**
 * 输入要找回密码的账号
 */
@LayoutId(R.layout.fragment_forget_pwd)
class ForgetPwdFragment : BaseFragment {

    @BindView(value = R.id.forget_account)
    lateinit var uiAccount: EditText

    @BindView(value = R.id.forget_country)
    lateinit var uiCountry: TextView

    @BindView(value = R.id.forget_pwd_fragment_get_code)
    lateinit var uiGetCode: RadiusButton

    /// 国家区号
    var countryPo: CountryPoInfoPo? = null

    // 账号
    lateinit var account: String

    /**
     * Used for first creation; both values are written to the Bundle on save so the no-arg
     * constructor path can restore them.
     */
    constructor(account: String, countryPo: CountryPoInfoPo?) {
        this.account = account
        this.countryPo = countryPo
    }

    /**
     * 无参构造函数，用于fragment重建
     */
    constructor()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("account", account)
        // The country is stored as a JSON string and parsed back with fastjson in onLazyLoad; a
        // null country stores no value.
        outState.putString("countryPo", countryPo?.toJson())
    }

    /**
     * 功能：
     * 1.恢复数据
     * 2.初始化控件
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        // 恢复数据
        instanceState?.let {
            // A missing key yields an empty account rather than null.
            account = it.getString("account", "")
            countryPo =
                JSONObject.parseObject(it.getString("countryPo"))?.toJavaObject(CountryPoInfoPo::class.java)
        }

        // 初始化控件
        setHeadCommonTvHeadEvent(null, null)
        // The button starts disabled; the listener below sets it enabled for state 1 and disabled
        // for state 2, and any other state leaves it unchanged.
        uiGetCode.setSelectStatus(false, false)
        uiAccount.addTextChangeListener { state, str ->
            when (state) {
                1 -> {
                    uiGetCode.setSelectStatus(true, true)
                }
                2 -> {
                    uiGetCode.setSelectStatus(false, false)

                }
            }
        }
        // Set after the listener is attached so a restored account goes through it and updates the
        // button.
        uiAccount.setText(account)
        countryPo?.showName?.let { uiCountry.setText(it) }
    }

    /**
     * 选择国家
     */
    @PreventQuickOnClick(value = [R.id.forget_country])
    fun onClickCountry() {
        val countrySelectDialog = CountrySelectDialog(this) { countryPoInfoPo: CountryPoInfoPo ->
            countryPo = countryPoInfoPo
            uiCountry.text = countryPoInfoPo.showName
        }
        countrySelectDialog.showPopupWindow()
    }

    /**
     * 获取验证码
     */
    @PreventQuickOnClick(value = [R.id.forget_pwd_fragment_get_code])
    fun onClickGetCode() {
        val accountStr = uiAccount.text.toString()
        // A non-null result is an error message: it is shown and no request is sent.
        verifyAccount(accountStr)?.let {
            ToastUtils.show(it)
            return
        }
        val checkEmailFlag = checkEmail(accountStr)
        // Only non-email accounts require a country, since only the phone request uses its
        // numberCode.
        if (!checkEmailFlag && countryPo == null) {
            ToastUtils.show(getResString(R.string.app_text208))
            return
        }
        rxLifeScope.launch({
            when {
                // Email is checked first, so an email account sends an email code even when a
                // country is selected.
                checkEmailFlag -> {
                    repository.toSendEmailCodeWithForget(accountStr).await()
                }
                countryPo != null -> {
                    repository.toSendPhoneCodeWithForget(accountStr, countryPo!!.numberCode)
                        .await()
                }
            }
            // Reached only after the request succeeds; a failure goes to the error callback and
            // stays on this page.
            skipToFragment(ForgetInputCodeFragment(checkEmailFlag, accountStr, countryPo))
            ToastUtils.show(getString(R.string.forget_pwd_fragment_text2))
        }, {
            ToastUtils.show(it.message.toString())
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }
}
