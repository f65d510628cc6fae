/*
 * Verifies a code sent to an email address or phone number, then binds that account to the user.
 * The second constructor supplies the target account and user data. onSaveInstanceState writes the
 * same fields into the Bundle, and onLazyLoad reads them back from instanceState. When every cell
 * of uiCode is filled, the code is checked through the repository. After a successful check it
 * either binds at once or opens BindSetPwdFragment. A 60-second timer keeps the resend link
 * disabled until it finishes.
 */
package com.mivirix.app.ui.page.verify

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.kenny.separatededittext.SeparatedEditText
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.toJson
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_input_code)
class BindInputCodeFragment : BaseFragment {

    @BindView(R.id.input_code_tv1)
    lateinit var uiTv1: TextView

    @BindView(R.id.input_code_fragment_code)
    lateinit var uiCode: SeparatedEditText

    @BindView(R.id.input_code_fragment_error)
    lateinit var uiError: TextView

    @BindView(R.id.input_code_fragment_resend)
    lateinit var uiResend: TextView

    lateinit var account: String

    /**
     * Scoped to MainViewModelStoreOwner rather than this fragment, so updateUserInfo after a bind
     * acts on the instance held by that owner.
     */
    val mainVm = ViewModelProvider(MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)).get(MainViewModel::class.java)

    /**
     * Counts seconds on its own instead of using millisUntilFinished. Each tick decrements before
     * it is shown, so it displays 59, 58 and so on, and onFinish puts it back to 60.
     */
    var currentTickCount = 60

    /**
     * Runs for 60000 ms with a tick every 1000 ms. Every tick shows the remaining count in grey
     * and makes resend unclickable; onFinish restores the blue, clickable link.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            uiResend.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))
            uiResend.text = getString(R.string.app_text188)
            uiResend.isClickable = true
            uiCode.visibility=View.VISIBLE
            currentTickCount = 60
        }

        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--
            uiResend.setTextColor(Color.parseColor("#ff999999"))
            uiResend.text = String.format(getString(R.string.app_text189), currentTickCount.toString())
            uiResend.isClickable = false
        }
    }

    var isEmail = false
    var userInfoPo: UserInfoPo? = null
    var function: Int? = null
    var countryPo: CountryPo.CountryPoInfoPo? = null

    constructor() : super()

    /**
     * account is lateinit and is set only here or when it is restored in onLazyLoad, so the
     * no-argument constructor needs saved state before account is read.
     */
    constructor(isEmail: Boolean, account: String, userInfoPo: UserInfoPo, function: Int, countryPo: CountryPo.CountryPoInfoPo?) : this() {
        this.isEmail = isEmail
        this.account = account
        this.userInfoPo = userInfoPo
        this.function = function
        this.countryPo = countryPo
    }

    /**
     * Both objects are stored as JSON strings, so onLazyLoad can parse them back with fastjson.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putBoolean("isEmail", isEmail)
            putString("account", account)
            putString("userInfoPo", userInfoPo?.toJson())
            putInt("function", function!!)
            putString("countryPo", countryPo?.toJson())
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Restored values replace whatever the constructor set. countryPo is parsed with a safe
        // call, so a null saved value leaves it null.
        instanceState?.run {
            isEmail = getBoolean("isEmail")
            account = getString("account", "")
            userInfoPo = JSONObject.parseObject(getString("userInfoPo")).toJavaObject(UserInfoPo::class.java)
            function = getInt("function")
            countryPo = JSONObject.parseObject(getString("countryPo"))?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }
        // Started on every lazy load, so the resend link always begins disabled for the full 60
        // seconds.
        countDownTimer.start()
        setHeadCommonTvHeadEvent(null, null)
        if (isEmail){
            uiTv1.text = String.format(getString(R.string.app_text190),account)
        }else{
            uiTv1.text = String.format(getString(R.string.app_text191),countryPo?.areaCode,account)
        }
        uiCode.setTextChangedListener(object : SeparatedEditText.TextChangedListener {
            override fun textChanged(changeText: CharSequence) {
            }

            // Hides any earlier error before the request so that a failed attempt's message does
            // not stay on screen.
            override fun textCompleted(text: CharSequence) {
                val code = text.toString()
                uiError.visibility = View.GONE
                rxLifeScope.launch({
                    if (isEmail) {//邮箱
                        repository.checkEmailVerificationCode(account, code, function!!).await()
                        // If isReadySetPwd is true, the account is bound straight away. Otherwise
                        // the account and the checked code go to BindSetPwdFragment.
                        if (userInfoPo!!.isReadySetPwd) bindAccount(account, code) else skipToFragment(BindSetPwdFragment(isEmail,account,code,userInfoPo!!,null))
                    } else {//手机号
                        // With no countryPo the phone branch sends nothing and shows no error.
                        if (countryPo != null) {
                            repository.checkPhoneVerificationCode(account, code, function!!, countryPo!!.numberCode).await()
                            if (userInfoPo!!.isReadySetPwd) bindAccount(account, code) else skipToFragment(BindSetPwdFragment(isEmail,account,code,userInfoPo!!,countryPo))
                        }
                    }
                }, {
                    // Handles only a failed check; bindAccount runs in its own launch with its own
                    // handler.
                    uiError.visibility = View.VISIBLE
                    ToastUtils.show(getString(R.string.app_text192))
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }
        })
    }

    /**
     * On success it refreshes the shared user info first, then returns to MainActivity, then shows
     * the confirmation toast.
     */
    fun bindAccount(account: String,code: String){
        rxLifeScope.launch({
            if (isEmail){
                repository.toBindEmail(account,code,null).await()
            }else{
                // A null here throws IllegalStateException. The error handler toasts a message
                // for that as for any other failure.
                checkNotNull(countryPo){
                    "countryPo为空"
                }
                repository.toBindPhone(account,code,countryPo!!.numberCode,null).await()
            }
            mainVm.updateUserInfo()
            finishToActivity(MainActivity::class.java)
            ToastUtils.show(getString(R.string.app_text195))
        }, {
            // A ParseException shows its message as is. Other errors fall back to toString() when
            // they have no message.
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
    }

    @OnClick(R.id.input_code_fragment_resend)
    fun onClickResend() {
        // The same app_text196 toast is shown after a sent request and when countryPo is missing;
        // only the missing case stops early.
        rxLifeScope.launch({
            if (isEmail) {
                repository.toGetBindEmailCode(account).await()
            } else {
                if (countryPo != null) {
                    repository.toGetBindPhoneCode(account, countryPo!!.numberCode).await()
                }else {
                    ToastUtils.show(getString(R.string.app_text196))
                    return@launch
                }
            }
            ToastUtils.show(getString(R.string.app_text196))
        })
        // Sits outside the launch, so the countdown restarts as soon as resend is tapped, whatever
        // the request's result.
        countDownTimer.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ticks so the timer no longer updates uiResend or uiCode once the view is gone.
        countDownTimer.cancel()
    }

}
