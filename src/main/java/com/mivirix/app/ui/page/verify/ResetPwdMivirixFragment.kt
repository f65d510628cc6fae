/*
 * A screen for changing the password: the user types the current password into uiPwd1 and the new
 * one into uiPwd2 and uiPwd3. Confirm validates the fields locally, asks the repository to check
 * the old password, and only on success calls onRelConfirm to submit the change. That call then
 * clears the stored login and goes to login. userInfoPo arrives through the constructor, is
 * written to the saved state as JSON and is read back in onLazyLoad. Each eye icon switches its
 * own field between plain and masked text.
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
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.lib.utils.verifyPasswordDifferent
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

@LayoutId(R.layout.fragment_reset_pwd_mivirix)
class ResetPwdMivirixFragment : BaseFragment {

    constructor() : super()

    /**
     * A fragment the system recreates uses the no-argument constructor, so this value survives
     * only through the saved state written below.
     */
    constructor(userInfoPo: UserInfoPo?) : super() {
        this.userInfoPo = userInfoPo
    }

    /**
     * The ViewModel comes from MainViewModelStoreOwner with the application factory, not from this
     * fragment, so code using the same owner gets the same MainViewModel.
     */
    val mainVm: MainViewModel = ViewModelProvider(
        MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(
            AppInit.app)).get(MainViewModel::class.java)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onLazyLoad; a null userInfoPo is stored as a null
        // string.
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    @BindView(R.id.set_pwd_fragment_tip)
    lateinit var uiTip: TextView

    @BindView(R.id.set_pwd_fragment_pwd1)
    lateinit var uiPwd1: EditText

    @BindView(R.id.set_pwd_fragment_pwd2)
    lateinit var uiPwd2: EditText

    @BindView(R.id.set_pwd_fragment_pwd3)
    lateinit var uiPwd3: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show1)
    lateinit var uiPwdShowMode1: ImageView

    @BindView(R.id.set_pwd_fragment_pwd_show2)
    lateinit var uiPwdShowMode2: ImageView

    @BindView(R.id.set_pwd_fragment_pwd_show3)
    lateinit var uiPwdShowMode3: ImageView

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton


    var userInfoPo: UserInfoPo? = null


    var isClearText1 = false

    var isClearText2 = false

    var isClearText3 = false

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.let {
            // When saved state exists, this replaces any value given to the constructor; the safe
            // call leaves userInfoPo null if parsing yields null.
            userInfoPo = JSONObject.parseObject(it.getString("userInfoPo"))?.toJavaObject(UserInfoPo::class.java)
        }

        setHeadCommonTvHeadEvent(getString(R.string.app_text238), null)

        // The button starts unselected and is switched only by the type codes that uiPwd1's text
        // listener reports; the other two fields never change it.
        uiConfirm.setSelectStatus(false, false)
        uiPwd1.addTextChangeListener { type, _ ->
            if (type == 1) {
                uiConfirm.setSelectStatus(true, true)
            } else if (type == 2) {
                uiConfirm.setSelectStatus(false, false)
            }
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show1)
    fun onClickPwdShow1() {
        // The flag drives both the field's masking and the icon, so the two stay in step across
        // repeated taps.
        isClearText1 = !isClearText1
        uiPwd1.isClearText(isClearText1)
        if (isClearText1) {
            uiPwdShowMode1.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode1.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show2)
    fun onClickPwdShow2() {
        isClearText2 = !isClearText2
        uiPwd2.isClearText(isClearText2)
        if (isClearText2) {
            uiPwdShowMode2.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode2.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show3)
    fun onClickPwdShow3() {
        isClearText3 = !isClearText3
        uiPwd3.isClearText(isClearText3)
        if (isClearText3) {
            uiPwdShowMode3.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode3.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm() {
        val pwd1 = uiPwd1.text.toString()
        var tip: String?
        tip = verifyPassword(pwd1)
        if (tip != null) {
            ToastUtils.show(tip)
            return
        }
        val pwd2 = uiPwd2.text.toString()
        val pwd3 = uiPwd3.text.toString()
        tip = verifyPassword(pwd2)
        if (tip != null) {
            ToastUtils.show(tip)
            return
        }
        tip = verifyPassword(pwd3)
        if (tip != null) {
           ToastUtils.show(tip)
            return
        }
        tip = verifyPasswordDifferent(pwd2, pwd3)
        if (tip != null) {
            ToastUtils.show(tip)
            return
        }
        if (pwd3 == pwd1) {
            ToastUtils.show(getString(R.string.app_text217))
            return
        }
        // Check the old password before submitting the new one
        rxLifeScope.launch({
            // await throws on failure, so onRelConfirm runs only after the server accepts the old
            // password. Only ParseException messages are shown; other errors end silently. The
            // loading dialog is shown at start and hidden at the end.
            this@ResetPwdMivirixFragment.repository.toCheckPwd(pwd1).await()
            onRelConfirm(pwd1, pwd3)
        }, {
            if (it is ParseException) {
                ToastUtils.show(it.message)
            }
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }

    /**
     * Runs in its own lifecycle-bound launch with its own loading dialog, and is entered only from
     * the successful old-password check.
     */
    fun onRelConfirm(oldPwd: String, pwd: String) {
        rxLifeScope.launch({
            this@ResetPwdMivirixFragment.repository.toFixPwd(oldPwd, pwd).await()
            ToastUtils.show(getString(R.string.app_text218))
            // Stored login info is cleared before the jump, so the next screen starts without the
            // old session.
            repository.setLoginInfo(null)
            skipToLogin(false)
        }, {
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
