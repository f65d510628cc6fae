/*
 * Handles the last step of a password reset. The user types a new password, which is checked
 * locally and then sent with the account and verification code gathered earlier, either by email
 * or by phone with a country dial code. These values come through the constructor or, after
 * recreation, from the saved bundle read in onLazyLoad. onSaveInstanceState writes that bundle
 * under the same keys. The confirm button starts disabled and follows the text listener, and a
 * successful reset shows a message and goes to login.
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
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_register_set_pwd)
class ForgetSetPwdFragment : BaseFragment {

    /**
     * The no-argument constructor leaves account, code and countryPo unset, so they must come from
     * the saved bundle before confirm is used.
     */
    constructor() {}
    @Suppress("MemberVisibilityCanBePrivate")
    constructor(
        isEmail: Boolean,
        account: String,
        code: String,
        countryPo: CountryPo.CountryPoInfoPo?
    ) {
        this.isEmail = isEmail
        this.account = account
        this.code = code
        this.countryPo = countryPo
    }

    @BindView(R.id.set_pwd_fragment_pwd)
    lateinit var uiPwd: EditText
    @BindView(R.id.set_pwd_fragment_pwd_show)
    lateinit var uiPwdShowMode: ImageView
    @BindView(R.id.set_pwd_fragment_confirm)
    lateinit var uiConfirm: RadiusButton

    /**
     * Holds the show-password toggle, which is saved so the field mode and icon survive
     * recreation.
     */
    var isClearText = false
    var isEmail = false
    /**
     * Both start null and are force-unwrapped in onClickConfirm.
     */
    var account :String? = null
    var code :String? = null
    var countryPo: CountryPo.CountryPoInfoPo? = null

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The saved strings read here default to empty, not null, when their keys are absent.
        instanceState?.let { bundle ->
            bundle.getBoolean("isClearText").let { state ->
                this.isClearText = state
                // The field mode and the icon are both set so they match the restored toggle.
                uiPwd.isClearText(state)
                uiPwdShowMode.setImageResource(if (state) R.mipmap.app_input_wifi_pwd_password_accordingto else R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
            bundle.getBoolean("isEmail").let { isEmail ->
                this.isEmail = isEmail
            }
            bundle.getString("account","").let { account ->
                this.account = account
            }
            bundle.getString("code","").let { code ->
                this.code = code
            }
            // countryPo is saved as JSON; a missing key leaves it null, which makes a phone reset
            // fail with an error.
            bundle.getString("countryPo").let { jsonString ->
                this.countryPo = JSONObject.parseObject(jsonString)?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
            }
        }

        // 设置头部点击事件
        setHeadCommonTvHeadEvent(null, null)

        // 禁止点击确认按钮
        uiConfirm.setSelectStatus(false, false)

        // 设置编辑框的状态监听
        uiPwd.addTextChangeListener { state ,content ->
            when (state){
                // State 1 enables the confirm button and state 2 disables it; any other state
                // leaves it unchanged.
                1 ->{
                    uiConfirm.setSelectStatus(true, true)
                }
                2 -> {
                    uiConfirm.setSelectStatus(false, false)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isClearText",isClearText)
        outState.putBoolean("isEmail",isEmail)
        outState.putString("account",account)
        outState.putString("code",code)
        // A null countryPo stores a null string, which restores as null.
        outState.putString("countryPo",countryPo?.toJson())
    }

    @OnClick(R.id.set_pwd_fragment_pwd_show)
    fun onClickPwdShow(){
        // Each click flips the flag and then applies it to both the field and the icon, keeping
        // them in step.
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText){
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        }else{
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
    }

    @PreventQuickOnClick(R.id.set_pwd_fragment_confirm)
    fun onClickConfirm(){
        val password = uiPwd.text.toString()
        // verifyPassword returns null for an acceptable password, otherwise the message to show.
        val error = verifyPassword(password)
        // 判断密码格式
        if (error != null){
            // 格式不对
            ToastUtils.show(error)
        }else {
            // 验证成功，发起重置密码
            rxLifeScope.launch({
                // The email path never reads countryPo; only the phone path needs its numberCode.
                if (isEmail){
                    repository.toResetPwdByEmail(account!!,code!!,password).await()
                }else{
                    countryPo?.let { countryPo ->
                        repository.toResetPwdByPhone(account!!,code!!,password,countryPo.numberCode).await()
                    }?:let {
                        // This throw reaches the error callback below, which shows its message.
                        throw IllegalStateException("Country info is missing")
                    }
                }
                // This is reached only after the chosen reset call awaits without throwing.
                ToastUtils.show(getResString(R.string.set_pwd_fragment_text5))
                skipToLogin()
            }, {
                // Falls back to toString when the error has no message.
                ToastUtils.show(it.message ?: it.toString())
            }, {
                // The loading dialog is shown when the launch starts and hidden in the final
                // callback.
                showLoadingDialog()
            },{
                hideLoadingDialog()
            })
        }
    }
}
