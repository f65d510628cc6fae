/*
 * Runs the code-entry step. On lazy load it restores the saved arguments, starts the 60-second
 * resend countdown and fills the prompt with the account. When every box of the SeparatedEditText
 * is filled, the code is checked with the server for the subclass's function, and on success the
 * screen moves to nextStep. Resend calls the subclass's sendCode and restarts the countdown.
 */
package com.mivirix.app.ui.page.verify

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.kenny.separatededittext.SeparatedEditText
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.toJson

/**
 * Step 2 of registration and of a password reset: the code sent to the email or phone is typed in
 * and checked against [function], then [nextStep] sets the password with the same code.
 */
abstract class InputCodeFragment : BaseFragment {

    @BindView(R.id.input_code_tv1)
    lateinit var uiTv1: TextView

    @BindView(R.id.input_code_fragment_code)
    lateinit var uiCode: SeparatedEditText

    @BindView(R.id.input_code_fragment_error)
    lateinit var uiError: TextView

    @BindView(R.id.input_code_fragment_resend)
    lateinit var uiResend: TextView

    /**
     * These are set by the argument constructor, or restored from instance state after recreation
     * through the no-argument one. The check, sendCode and nextStep all read them.
     */
    var isEmail = false
    var account: String = ""
    var countryPo: CountryPo.CountryPoInfoPo? = null

    constructor() : super()

    constructor(isEmail: Boolean, account: String, countryPo: CountryPo.CountryPoInfoPo?) : super() {
        this.isEmail = isEmail
        this.account = account
        this.countryPo = countryPo
    }

    /** Resend stays disabled for 60 s after each send. */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        // onTick lowers this before showing it, so the first tick shows 59. onFinish puts it back
        // to 60.
        var left = 60
        override fun onFinish() {
            uiResend.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))
            uiResend.text = getString(R.string.app_text188)
            // Clickability gates resending: onTick turns it off and onFinish turns it back on.
            uiResend.isClickable = true
            left = 60
        }

        override fun onTick(millisUntilFinished: Long) {
            left--
            uiResend.setTextColor(Color.parseColor("#ff999999"))
            uiResend.text = String.format(getString(R.string.app_text189), left.toString())
            uiResend.isClickable = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isEmail", isEmail)
        outState.putString("account", account)
        outState.putString("countryPo", countryPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // This overrides the defaults left by the no-argument constructor. countryPo is rebuilt
        // from the JSON written in onSaveInstanceState, and stays null when none was saved.
        instanceState?.run {
            isEmail = getBoolean("isEmail")
            account = getString("account", "")
            countryPo = JSONObject.parseObject(getString("countryPo"))?.toJavaObject(CountryPo.CountryPoInfoPo::class.java)
        }
        countDownTimer.start()
        setHeadCommonTvHeadEvent(null, null)
        // An email prompt shows only the account. A phone prompt puts the country's areaCode
        // before the number.
        uiTv1.text = if (isEmail) String.format(getString(R.string.app_text190), account)
        else String.format(getString(R.string.app_text191), countryPo?.areaCode, account)
        uiCode.setTextChangedListener(object : SeparatedEditText.TextChangedListener {
            override fun textChanged(changeText: CharSequence) {
            }

            // The error line is hidden before each check and shown again if the check fails.
            override fun textCompleted(text: CharSequence) {
                val code = text.toString()
                uiError.visibility = View.GONE
                rxLifeScope.launch({
                    // A phone check requires countryPo to be set.
                    if (isEmail) repository.checkEmailVerificationCode(account, code, function).await()
                    else repository.checkPhoneVerificationCode(account, code, function, countryPo!!.numberCode).await()
                    // The same checked code is carried into the password step.
                    skipToFragment(nextStep(code))
                }, {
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

    @OnClick(R.id.input_code_fragment_resend)
    fun onClickResend() {
        rxLifeScope.launch({
            sendCode()
            ToastUtils.show(getString(R.string.app_text196))
        }, {
            ToastUtils.show(it.message.toString())
        })
        // The countdown restarts at once, without waiting for the send to succeed.
        countDownTimer.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops ticks from touching uiResend after the view is gone.
        countDownTimer.cancel()
    }

    /** The verification-code purpose the server checks the code against. */
    abstract val function: Int

    /** Sends the code to [account] again. */
    abstract suspend fun sendCode()

    /** The screen that sets the password with the checked [code]. */
    abstract fun nextStep(code: String): BaseFragment
}
