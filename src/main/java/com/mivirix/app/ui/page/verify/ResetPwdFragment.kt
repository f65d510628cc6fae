/*
 * Shows a screen where the user picks a new password to replace a known old one. The old password
 * comes in through the secondary constructor and is kept across recreation in the saved-state
 * bundle under "oldPwd". Lazy loading wires the confirm button's enabled look to the input's
 * text-change status. Confirming checks the new password and sends the change through
 * `repository`, showing a loading dialog meanwhile. On success it clears the stored login info and
 * goes to the login screen.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner

import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_reset_pwd)
class ResetPwdFragment() : BaseFragment() {

    /**
     * Android recreates fragments through the no-arg constructor, so the value set here survives
     * only via onSaveInstanceState.
     */
    constructor(
        oldPwd: String,
    ) : this() {
        this.oldPwd = oldPwd
    }

    var oldPwd: String? = null

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    @BindView(R.id.set_pwd_fragment_tip)
    lateinit var uiTip: TextView

    val mainVm: MainViewModel = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    )[MainViewModel::class.java]

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("oldPwd", oldPwd)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // If the saved value is missing or null, oldPwd becomes "" rather than null.
        instanceState?.apply {
            oldPwd = getString("oldPwd", "")
        }
        setHeadCommonTvHeadEvent(null, null)
        uiConfirm.setSelectStatus(false, false)
        // Status 1 enables the button and status 2 disables it; any other status leaves it
        // unchanged.
        uiPwd.addTextChangeListener { status, _ ->
            when (status) {
                1 -> uiConfirm.setSelectStatus(true, true)
                2 -> uiConfirm.setSelectStatus(false, false)
            }
        }
    }

    var isClearText: Boolean = false

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow() {
        // The icon is switched after the flag, so it always matches the current mode.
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
        val newPwd = uiPwd.text.toString()
        // A null oldPwd never equals the input string, so that case goes on to validation.
        if (oldPwd == newPwd) {
            ToastUtils.show(getString(R.string.app_text217))
            return
        }
        // A non-null result is an error text shown as a toast; only a null result reaches the
        // request.
        verifyPassword(newPwd)?.apply {
            ToastUtils.show(this)
        } ?: run {
            // rxLifeScope.launch takes the work, the error handler, a start hook and a finally
            // hook, so the dialog is hidden on success or failure.
            rxLifeScope.launch({
                repository.toFixPwd(
                    oldPwd = oldPwd!!,
                    newPwd = newPwd,
                ).await()
                ToastUtils.show(getString(R.string.app_text218))
                // Login info is cleared before leaving, so the login screen starts signed out.
                repository.setLoginInfo(null)
                skipToLogin(false)
            }, {
                // Only ParseException messages are shown; other failures only hide the dialog.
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
}
