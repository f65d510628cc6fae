/*
 * Performs a WeChat login with a code and the agreement's term and privacy versions. On success it
 * stores the login, initialises device models, opens MainActivity and finishes the host activity.
 * Failures show their message as a toast, and a loading dialog is shown for the whole call.
 */
package com.mivirix.app.ui.page.verify

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.repository.initDeviceModels
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.ui.page.main.MainActivity

class WxLoginLaunch(private val fragment: LoginFragment, private val agreement: AgreementPo,private val code:String) :
    () -> Unit {
    override fun invoke() {
        fragment.rxLifeScope.launch(
            {
                val token: LoginPo = fragment.repository.wechatLoginByCode(agreement.termVersion, agreement.privacyVersion, code).await().run {
                    // AppParams.token is set before setLoginInfo and initDeviceModels, so both run
                    // after the global token is updated.
                    AppParams.token = this.token
                    this
                }
                this@WxLoginLaunch.fragment.repository.setLoginInfo(token)
                this@WxLoginLaunch.fragment.repository.initDeviceModels(this)
                this@WxLoginLaunch.fragment.startActivity(Intent(fragment.context,MainActivity::class.java))
                // If the fragment has no activity, finish is skipped.
                this@WxLoginLaunch.fragment.activity?.finish()
            }, {
                ToastUtils.show(it.message.toString())
            }, {
                fragment.showLoadingDialog()
            }, {
                fragment.hideLoadingDialog()
            }
        )
    }
}
