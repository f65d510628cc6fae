/*
 * Takes the password that finishes binding an email address or phone number to a user, after the
 * account and its verification code were supplied through the constructor. The values can survive
 * recreation because onSaveInstanceState writes them to the bundle and onLazyLoad reads them back
 * before the view is wired up. The confirm button is enabled or disabled by the password field's
 * text listener. A confirm tap checks the password locally, sends the bind request through the
 * repository, then refreshes the user info in the shared MainViewModel and returns to
 * MainActivity.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.common.utils.toJson
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_set_pwd)
class BindSetPwdFragment : BaseFragment {
    /**
     * Taken from MainViewModelStoreOwner's store rather than this fragment's, so it is the same
     * MainViewModel instance as any other code that requests it from that owner.
     */
    val mainVm = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    ).get(MainViewModel::class.java)

    /**
     * true 邮箱绑定
     */
    var isEmail = false

    /**
     * 邮箱或者国内手机号
     */
    var account: String? = null
    /**
     * Verification code sent with the account in both bind requests.
     */
    var code: String? = null
    var userInfoPo: UserInfoPo? = null
    var countryPo: CountryPo.CountryPoInfoPo? = null

    /**
     * Fragments need a no-argument constructor for recreation, so after recreation the fields are
     * filled only from the saved bundle in onLazyLoad.
     */
    constructor()

    constructor(
        isEmail: Boolean,
        account: String,
        code: String,
        userInfoPo: UserInfoPo,
        countryPo: CountryPo.CountryPoInfoPo?
    ) {
        this.isEmail = isEmail
        this.account = account
        this.code = code
        this.userInfoPo = userInfoPo
        this.countryPo = countryPo
    }

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView

    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    //关于密码是否明文
    var isClearText = false

    /**
     * Fields are written under the keys that onLazyLoad reads back. The two objects are stored as
     * JSON strings, and a null object is stored as a null string.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isClearText", isClearText)
        outState.putBoolean("isEmail", isEmail)
        outState.putString("account", account)
        outState.putString("code", code)
        outState.putString("userInfoPo", userInfoPo?.toJson())
        outState.putString("countryPo", countryPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When a saved bundle exists, every field is replaced from it and the visibility state and
        // icon are reapplied. A missing account or code becomes an empty string.
        getInstanceState()?.let {
            isClearText = it.getBoolean("isClearText")
            uiPwd.isClearText(isClearText)
            uiPwdShowMode.setImageResource(if (isClearText) R.mipmap.app_input_wifi_pwd_password_accordingto else R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            isEmail = it.getBoolean("isEmail")
            account = it.getString("account", "")
            code = it.getString("code", "")
            // The JSON is parsed with fastjson and converted back into the typed object.
            userInfoPo =
                JSONObject.parseObject(it.getString("userInfoPo"))?.toJavaObject(UserInfoPo::class.java)
            countryPo =
                JSONObject.parseObject(it.getString("countryPo"))
                    ?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(null, null)
        // The button starts disabled until the text listener reports status 1.
        uiConfirm.setSelectStatus(false, false)
        // Status 1 enables the button and status 2 disables it. Any other status leaves the button
        // as it is.
        uiPwd.addTextChangeListener { status: Int, changedText: String ->
            when (status) {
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
        // A null result means the password passed. Any other value is a message that is shown as a
        // toast.
        val check = verifyPassword(pwd)
        if (null == check) {
            // The four blocks are, in order, the request body, the error handler, the start block
            // that shows the loading dialog and the end block that hides it.
            rxLifeScope.launch({
                val apiRes = if (!isEmail) {
                    // Phone binding needs the country's numberCode. This exception reaches the
                    // error block, which toasts its message.
                    if (countryPo == null) {
                        throw IllegalStateException("countryPo为空")
                    }
                    repository.toBindPhone(account!!, code!!, countryPo!!.numberCode, pwd)
                } else {
                    repository.toBindEmail(account!!, code!!, pwd)
                }
                // The request is awaited before the user info is refreshed, the screen navigates
                // and the success toast appears. A failed request throws into the error block and
                // skips all three.
                apiRes.await()
                mainVm.updateUserInfo()
                this@BindSetPwdFragment.finishToActivity(MainActivity::class.java)
                ToastUtils.show(getString(R.string.app_text200))
            }, {
                // Both branches show a toast. For a non-ParseException whose message is null,
                // toString is shown instead.
                if (it is ParseException) {
                    ToastUtils.show(it.message)
                } else {
                    ToastUtils.show(it.message ?: it.toString())
                }
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        } else {
            ToastUtils.show(check)
        }
    }
}
