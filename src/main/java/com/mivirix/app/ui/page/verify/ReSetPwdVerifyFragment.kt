/*
 * Shows a screen where the user enters their current password before resetting it, and lets them
 * toggle its visibility or go to the forgotten-password flow. The confirm button starts disabled,
 * and the text listener switches it on or off. On confirm, the password is checked locally first
 * and then by the server. Only after the server accepts it does the user move to ResetPwdFragment,
 * which receives the password. userInfoPo is saved to the state bundle as JSON and read back in
 * onLazyLoad.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.common.utils.toJson
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_reset_pwd_verify)
class ReSetPwdVerifyFragment() : BaseFragment() {

    @BindView(R.id.set_pwd_fragment_tip)
    lateinit var uiTip: TextView

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton
    var isClearText = false
    /**
     * Taken from the MainViewModelStoreOwner object rather than from this fragment, so the
     * instance does not follow this fragment's lifecycle.
     */
    val mainVm = ViewModelProvider(
            MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(
                AppInit.app
            )
        )[MainViewModel::class.java]

    var userInfoPo: UserInfoPo? = null
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    /**
     * The no-argument constructor is still needed for recreation, so this value must also survive
     * through onSaveInstanceState.
     */
    constructor(userInfoPo: UserInfoPo?) : this() {
        this.userInfoPo = userInfoPo
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When a saved bundle exists, its JSON under the same key replaces any value given to the
        // constructor; the safe call leaves null if parsing yields null.
        getInstanceState()?.apply {
            this@ReSetPwdVerifyFragment.userInfoPo = JSONObject.parseObject(getString("userInfoPo"))
                ?.toJavaObject(UserInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(null, null)
        uiConfirm.setSelectStatus(false, false)
        // Status 1 enables the button and status 2 disables it; any other status leaves it
        // unchanged.
        uiPwd.addTextChangeListener {status, text->
            when(status){
                1 -> {
                    uiConfirm.setSelectStatus(true, true)
                }
                2 -> {
                    uiConfirm.setSelectStatus(false, false)
                }
            }
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow() {
        isClearText = !isClearText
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
        // A non-null result is an error message shown as a toast; null means the local check
        // passed and the server check runs.
        verifyPassword(pwd)?.run {
            ToastUtils.show(this)
        } ?: let {
            // The four lambdas are the body, the error handler, the start hook and the finish
            // hook, so the loading dialog wraps the whole request.
            rxLifeScope.launch({
                repository.toCheckPwd(pwd).await()
                ToastUtils.show(getString(R.string.app_text220))
                this@ReSetPwdVerifyFragment.skipToFragment(ResetPwdFragment(pwd))
            }, {
                // Only parse errors reach the user; any other failure just hides the dialog.
                if (it is ParseException) {
                    ToastUtils.show(it.message)
                }
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })

        }
    }

    /**
     * Goes to the forgotten-password screen with an empty string and null as its arguments.
     */
    @OnClick(R.id.set_pwd_fragment_pwd_forget)
    fun onClickForgetPwd() {
        /*忘记密码*/
        this.skipToFragment(ForgetPwdFragment("", null))
    }
}
