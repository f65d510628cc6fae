/*
 * Collects a new password for an account that was already verified by code, then registers it by
 * email or by phone. The account, code and optional country arrive through the constructor, are
 * written to the saved state bundle and are read back in onLazyLoad. The confirm button is enabled
 * or disabled by the password field's change listener. On confirm, the password is checked
 * locally, the agreement versions are fetched, and the clause dialog is shown; the register
 * request runs only from the dialog's callback and then moves on to login.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.UserClauseDialog
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson

import rxhttp.wrapper.exception.ParseException

//设置密码页面
@LayoutId(R.layout.fragment_register_set_pwd)
class RegisterSetPwdFragment: BaseFragment {

    // 是否是邮箱方式, 否则是手机号方式
    var isEmail = false
    /**
     * Stays unset under the no-argument constructor until onLazyLoad restores it from saved state;
     * reading it earlier throws.
     */
    lateinit var account: String
    lateinit var code: String

    /**
     * Used only on the phone path; when it or its numberCode is null, registration is skipped.
     */
    var countryPo: CountryPo.CountryPoInfoPo? = null

    constructor() {
    }

    constructor(isEmail: Boolean, account: String, code: String, countryPo: CountryPo.CountryPoInfoPo? = null) {
        this.isEmail = isEmail
        this.account = account
        this.code = code
        this.countryPo = countryPo
    }

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    var isClearText: Boolean = false

    override fun onLazyLoad() {
        super.onLazyLoad()

        // When a saved bundle exists, its values replace the constructor's; missing strings fall
        // back to empty.
        getInstanceState()?.let {
            isClearText = it.getBoolean("isClearText")
            uiPwd.isClearText(isClearText)
            uiPwdShowMode.setImageResource(if (isClearText) R.mipmap.app_input_wifi_pwd_password_accordingto else R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            isEmail = it.getBoolean("isEmail")
            account = it.getString("account", "")
            code = it.getString("code", "")
            // Reverses the JSON written by onSaveInstanceState.
            countryPo = JSONObject.parseObject(it.getString("countryPo"))?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }

        setHeadCommonTvHeadEvent(null, null)

        // Confirm starts unselected, so it stays off until the listener reports a change.
        uiConfirm.setSelectStatus(false, false)

        uiPwd.addTextChangeListener { type, changedText ->
            when(type) {
                // Type 1 enables confirm and type 2 disables it; any other type leaves it as it
                // is.
                1-> { uiConfirm.setSelectStatus(true, true) }
                2-> { uiConfirm.setSelectStatus(false, false) }
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isClearText", isClearText)
        outState.putBoolean("isEmail", isEmail)
        outState.putString("account", account)
        outState.putString("code", code)
        outState.putString("countryPo", countryPo?.toJson())
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow() {
        // The field mode and the icon are updated together from one flag, and that flag is saved
        // so the toggle survives recreation.
        isClearText = isClearText.not()
        uiPwd.isClearText(isClearText)
        if (isClearText) {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm() {
        val pwd = uiPwd.text.toString()
        // A null result means the password passed; otherwise the result is the message shown at
        // the end.
        val verifyPassword = verifyPassword(pwd)
        if (verifyPassword == null) {
            // Its lambdas are the body, the error handler, and the start and end hooks, so the
            // loading dialog covers the agreement request. Only a ParseException shows a message;
            // other errors stay silent.
            rxLifeScope.launch({
                val privacyAgreement = repository.getPrivacyAgreement().await()
                // Registration waits for this dialog's callback and sends the term and privacy
                // versions fetched just before.
                UserClauseDialog(requireContext(), {
                    rxLifeScope.launch({
                        if (isEmail) {
                            repository.toRegisterByEmail(code, account, pwd, privacyAgreement.termVersion, privacyAgreement.privacyVersion).await()
                        } else {
                            // 手机号方式缺少国家区号时不注册
                            val countryPo = countryPo ?: return@launch
                            // Returning here ends the launch with no toast and no move to login.
                            val numberCode = countryPo.numberCode ?: return@launch
                            repository.toRegisterByPhone(code, account, pwd, numberCode, privacyAgreement.termVersion, privacyAgreement.privacyVersion).await()
                        }
                        ToastUtils.show(getResString(R.string.register_by_email_fragment_text6))

                        // Reached only after the register request completes, carrying the new
                        // account and password forward.
                        SkipUtils.registerSkipToLogin(true, account, pwd)
                    },{
                        if (it is ParseException) {
                            ToastUtils.show(it.message)
                        }
                    },{
                        showLoadingDialog()
                    },{
                        hideLoadingDialog()
                    })
                }).showPopupWindow()
            },{
                if (it is ParseException) {
                    ToastUtils.show(it.message)
                }
            },{
                showLoadingDialog()
            },{
                hideLoadingDialog()
            })

        } else {
            ToastUtils.show(verifyPassword)
        }
    }
}
