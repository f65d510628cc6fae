package com.mivirix.app.ui.page.verify

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.repository.initDeviceModels
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.lib.utils.DeviceIdUtils
import com.mivirix.app.ui.page.main.MainActivity
import rxhttp.IAwait

/**
 * The login steps run once the user accepts the agreement dialog (UserClauseDialog's agree
 * callback). Each sends the accepted agreement versions, stores the token, loads the device models and opens
 * MainActivity.
 */
private fun LoginFragment.loginWith(request: suspend () -> IAwait<LoginPo>): () -> Unit = {
    rxLifeScope.launch({
        val loginPo = request().await()
        AppParams.token = loginPo.token
        repository.setLoginInfo(loginPo)
        repository.initDeviceModels(this)
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }, {
        ToastUtils.show(it.message.toString())
    }, {
        showLoadingDialog()
    }, {
        hideLoadingDialog()
    })
}

/** Email or phone login with the password typed on the login screen. */
fun onClickLoginBtnAgree(fragment: LoginFragment, isEmail: Boolean, account: String, pwd: String, agreement: AgreementPo): () -> Unit =
    fragment.loginWith {
        val country = fragment.countryPo.numberCode
        if (isEmail) fragment.repository.toLoginByEmail(account, pwd, agreement.termVersion, agreement.privacyVersion, country)
        else fragment.repository.toLoginByPhone(account, pwd, agreement.termVersion, agreement.privacyVersion, country)
    }

/** WeChat login with the code WeChat handed back. */
fun wxLoginByCodeAgree(fragment: LoginFragment, agreement: AgreementPo, code: String): () -> Unit =
    WxLoginLaunch(fragment, agreement, code)

@Deprecated("nouse")
fun wxLoginAgree(fragment: LoginFragment, agreement: AgreementPo, accessToken: String?, openid: String?): () -> Unit =
    fragment.loginWith { fragment.repository.wechatLogin(agreement.termVersion, agreement.privacyVersion, accessToken ?: "", openid ?: "") }

fun faceBookLoginAgree(fragment: LoginFragment, agreement: AgreementPo, accessToken: String?, userId: String?): () -> Unit =
    fragment.loginWith { fragment.repository.faceBookLogin(agreement.termVersion, agreement.privacyVersion, accessToken ?: "", userId ?: "") }

fun googleLoginAgree(fragment: LoginFragment, agreement: AgreementPo, idToken: String?, googleUserId: String?): () -> Unit =
    fragment.loginWith { fragment.repository.googleLogin(agreement.termVersion, agreement.privacyVersion, idToken ?: "", googleUserId ?: "") }

/** Tourist login: the device's own id and its derived password, in the chosen country. */
fun temporaryLoginAgree(fragment: LoginFragment, agreement: AgreementPo): () -> Unit =
    fragment.loginWith {
        fragment.repository.toLoginTemp(DeviceIdUtils.getTempPwd(), agreement.termVersion, agreement.privacyVersion, fragment.countryPo.numberCode)
    }

/** Cancelling the loading dialog while the agreement is fetched leaves the login screen as it is. */
fun wxLoginByCodeLoadingCancel(): () -> Unit = WxLoginEmptyAction
fun wxLoginLoadingCancel(): () -> Unit = WxLoginEmptyAction
fun faceBookLoginLoadingCancel(): () -> Unit = WxLoginEmptyAction
fun googleLoginLoadingCancel(): () -> Unit = WxLoginEmptyAction
fun temporaryLoginLoadingCancel(): () -> Unit = WxLoginEmptyAction

/** Country picked from the tourist sheet: keep it and show the sheet again with its name. */
fun showBottomDialogCountryAction(dialog: Dialog, fragment: LoginFragment, textView: TextView): (CountryPo.CountryPoInfoPo) -> Unit = {
    fragment.countryPo = it
    fragment.countrySelected = true
    textView.text = it.showName
    dialog.show()
}
