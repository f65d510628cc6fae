/*
 * Runs the sign-in screen: it restores typed credentials and a chosen country from saved state,
 * takes a default country from a server guess, and enables the login button only while both
 * account and password fields hold text. Email or phone login, WeChat, Facebook, Google and guest
 * entry each end by fetching the privacy agreement and showing a UserClauseDialog with a callback
 * built from this fragment. initDnsDomain sets HttpConfig.DOHOME_DOMAIN and NetApi's domain from a
 * locally stored suggestion and then from two remote configs, so whichever reply arrives last
 * wins. A hidden debug entry appears after rapid logo and third-party-label clicks, and is always
 * shown on the test server.
 */
package com.mivirix.app.ui.page.verify

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import app.oupespower.app.wxapi.WxLogin
import com.alibaba.fastjson.JSONObject
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.repository.getSuggessDnsInLocal
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.checkEmail
import com.mivirix.app.lib.utils.checkPhone
import com.mivirix.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.mivirix.app.lib.utils.facebookLogin.OnLoginFaceBookSuccessListener
import com.mivirix.app.lib.utils.googleLogin.GoogleLoginManager
import com.mivirix.app.lib.utils.googleLogin.OnGoogleSignOutListener
import com.mivirix.app.lib.utils.googleLogin.OnLoginSuccessListener
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyAccount
import com.mivirix.app.lib.utils.verifyPassword
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.CountrySelectDialog
import com.mivirix.app.ui.page.alert.UserClauseDialog
import com.mivirix.app.ui.page.other.DebugFragment
import com.mivirix.common.utils.toJson
import com.mivirix.net.api.NetApi
import rxhttp.retry

/**
 * The lateinit views are read in onLazyLoad and the click handlers, so they must be bound before
 * those run; imel and reqPwd come either from the two-argument constructor or from saved state.
 */
@LayoutId(R.layout.fragment_login)
class LoginFragment : BaseFragment {
    @BindView(R.id.login_email)
    lateinit var uiEmail: EditText
    @BindView(R.id.login_pwd)
    lateinit var uiPwd: EditText

    @BindView(R.id.login_country)
    lateinit var uiCountry: TextView

    @BindView(R.id.debug)
    lateinit var uiDebug: TextView
    @BindView(R.id.login_pwd_show)
    lateinit var uiPwdShowMode: ImageView
    @BindView(R.id.login_login_btn)
    lateinit var uiRadiusButton: RadiusButton

    /**
     * 用于接收用户点击logo次数，连续点击收集，后续判断点击次数，决定是否显示调试入口
     */
    private var debugClickLogoCount = 0
    /**
     * Counts clicks on the third-party login label; unlike the logo count, the 2500 ms window
     * never resets it, only a successful debug unlock does.
     */
    private var debugClickTvCount = 0
    /**
     * Whether the password is shown as plain text; onClickPwdShow flips it and onLazyLoad
     * reapplies it to the field.
     */
    private var isClearText = false

    /**
     * These flags change only inside the text listeners, so they start false even when onLazyLoad
     * restores text into both fields.
     */
    private var isUiEmail = false
    private var isUiPwd = false
    /**
     * Start time of the current logo-click window, in milliseconds; only logo clicks move it.
     */
    private var debugClickTime: Long = 0

    /**
     * Built on each Google click and stopped and disconnected in onPause.
     */
    var mGoogleApiClient: GoogleApiClient? = null
    var imel: String? = null
    var reqPwd: String? = null;

    /**
     * 当前选择的国家
     */
    var countryPo: CountryPo.CountryPoInfoPo = CountryPo.getDefaultCountry()
    /**
     * True once the user picked a country or one was restored; it stops the server guess from
     * replacing the choice and decides whether the country is saved.
     */
    var countrySelected = false

    /**
     * 点击logo图标
     */
    @OnClick(R.id.oupeslogo_image)
    fun onClickLogoImage() {
        // A click more than 2500 ms after the window start opens a new window and resets the click
        // count, so earlier logo clicks no longer count.
        if (System.currentTimeMillis() - debugClickTime > 2500) {
            debugClickTime = System.currentTimeMillis()
            debugClickLogoCount = 0
        }
        debugClickLogoCount++
    }

    /**
     * 点击第三方登录
     */
    @OnClick(R.id.third_login_tv)
    fun onClickThirdLoginTv() {
        // Example: four logo clicks within 2500 ms, then four label clicks while still inside that
        // window, give counts of 4 and 4, both above 3, so the debug entry appears.
        debugClickTvCount++
        if (debugClickTvCount > 3 && debugClickLogoCount > 3 && System.currentTimeMillis() - debugClickTime < 2500) {
            // Both counters reset after unlocking, but debugClickTime does not, so another unlock
            // needs new clicks.
            uiDebug.visibility = View.VISIBLE
            ToastUtils.show("点击debug进入选择")
            debugClickLogoCount=0
            debugClickTvCount=0
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imel", imel)
        outState.putString("reqPwd", reqPwd)
        // The country is stored as JSON only when chosen, so a guessed default is looked up again
        // from the server after restore.
        if (countrySelected) outState.putString("countryPo", countryPo.toJson())
    }
    override fun onLazyLoad() {
        super.onLazyLoad()
        //恢复登录数据
        val savedInstanceState=instanceState
        if (savedInstanceState != null) {
            // Missing keys fall back to empty strings, which leaves the fields blank and the
            // button disabled.
            imel= savedInstanceState.getString("imel", "")
            reqPwd= savedInstanceState.getString("reqPwd", "")
            savedInstanceState.getString("countryPo")?.let {
                // Parsed with fastjson back into CountryPoInfoPo and marked as selected, so the
                // server guess below cannot override it.
                countryPo = JSONObject.parseObject(it).toJavaObject(CountryPo.CountryPoInfoPo::class.java)
                countrySelected = true
                uiCountry.text = countryPo.showName
            }
        }

        ImmersionBar.with(this).statusBarDarkFont(false).statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        rxLifeScope.launch {
            // The country list request is retried up to three times before awaiting; the guess
            // applies only when numberCode equals guessCountryNumberCode.
            val countryListPo: CountryPo = repository.getCountryList().retry(3).await()
            for (countryPoInfoPo in countryListPo.list) {
                // With several matches the last one wins; with none, or a country the user chose, it is kept.
                if (!countrySelected && countryListPo.guessCountryNumberCode == countryPoInfoPo.numberCode) {
                    //命中
                    countryPo = countryPoInfoPo
                    uiCountry.text = countryPoInfoPo.showName
                }
            }
        }
        initDnsDomain()
        //恢复数据
        uiEmail.setText(imel)
        uiPwd.setText(reqPwd);
        uiPwd.isClearText(isClearText)
        // Listeners are attached only afterwards, so the initial button state has to be set here
        // from the restored text.
        if(uiEmail.text.isNotEmpty()&&uiPwd.text.isNotEmpty()){
            uiRadiusButton.setSelectStatus(true,true);
        }else{
            uiRadiusButton.setSelectStatus(false,false);
        }
        // The listener reports 1 when the text becomes non-empty and 2 when it becomes empty;
        // other values change nothing.
        uiEmail.addTextChangeListener { isEmpty, s ->
            if (isEmpty == 1) {
                isUiEmail = true;
                if (isUiEmail && isUiPwd) {
                    uiRadiusButton.setSelectStatus(true, true);
                }

            } else if (isEmpty == 2) {
                isUiEmail = false;
                if (!isUiEmail || !isUiPwd) {
                    uiRadiusButton.setSelectStatus(false, false);
                }
            }
        }
        uiPwd.addTextChangeListener { isEmpty, s ->
            if (isEmpty == 1) {
                isUiPwd = true;
                if (isUiEmail && isUiPwd) {
                    uiRadiusButton.setSelectStatus(true, true);
                }

            } else if (isEmpty == 2) {
                isUiPwd = false;
                if (!isUiEmail || !isUiPwd) {
                    uiRadiusButton.setSelectStatus(false, false);
                }
            }
        }
        // On the test server the debug entry is visible from the start, without the click
        // sequence.
        if (AppParams.isTestServer()==true) {
            uiDebug.visibility = View.VISIBLE
        }else{
            uiDebug.visibility = View.GONE

        }
    }

    /**
     * 请求获取可以使用的域名
     */
    fun initDnsDomain() {
        NetApi.setTinyDomain(HttpConfig.DOHOME_DOMAIN.removePrefix("https://").removePrefix("http://"))
        // A locally stored suggestion is applied synchronously, before either remote config
        // replies.
        if (repository.getSuggessDnsInLocal() != null) {
            repository.getSuggessDnsInLocal()?.suggest?.let {
                HttpConfig.DOHOME_DOMAIN = "https://$it"
                NetApi.setTinyDomain(it)
            }
        }
        // The two config requests run concurrently with no fixed order; each reply that carries a
        // suggestion overwrites the domain.
        rxLifeScope.launch {
            repository.getConfigByUs().retry(3).await().domain.suggest?.let {
                HttpConfig.DOHOME_DOMAIN = "https://$it"
                NetApi.setTinyDomain(it)
            }
        }
        rxLifeScope.launch {
            repository.getConfigByCn().retry(3).await().domain.suggest?.let {
                HttpConfig.DOHOME_DOMAIN = "https://$it"
                NetApi.setTinyDomain(it)
            }

        }

    }

    @PreventQuickOnClick(R.id.login_login_btn)
    fun onClickLoginBtn() {
        if (countryPo == null) {
            ToastUtils.show(getString(R.string.app_text208))
            return
        }

        // Both values are trimmed; the password is checked before the account, so a bad password's
        // message shows even if the account is also wrong.
        val email = uiEmail.text.toString().trim()
        val pwd = uiPwd.text.toString().trim()
        verifyPassword(pwd)?.let {
            ToastUtils.show(it)
            return
        }
        verifyAccount(email)?.let {
            ToastUtils.show(it)
            return
        }

        // An account is accepted as either an email or a phone number; the email result is handed
        // on so the agreement callback knows which kind was entered.
        val checkEmail = checkEmail(email)
        if (!checkEmail && !checkPhone(email)) {
            ToastUtils.show(getString(R.string.login_fragment_text3))
            return
        }

        rxLifeScope.launch {
            // No login request is made here; the fetched agreement and the callback from
            // onClickLoginBtnAgree go to the clause dialog.
            val agreement: AgreementPo = repository.getPrivacyAgreement().await()
            UserClauseDialog(requireContext(), onClickLoginBtnAgree(this@LoginFragment, checkEmail, email, pwd, agreement)).showPopupWindow()
        }


    }

    @PreventQuickOnClick(R.id.debug)
    fun onClickDebug() {
        skipToFragment(DebugFragment())

    }

    @OnClick(R.id.login_pwd_show)
    fun onClickPwdShow() {
        // Each tap flips the mode and swaps the eye icon to match.
        isClearText = !isClearText
        uiPwd.isClearText(isClearText)
        if (isClearText) {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
        } else {
            uiPwdShowMode.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }

    }

    @PreventQuickOnClick(R.id.to_register_btn)
    fun onClickRegister() {
        skipToFragment(RegisterFragment())
    }

    @PreventQuickOnClick(R.id.login_country)
    fun onClickCountry() {
        // The chosen country replaces the current one and is marked as selected, so it is saved
        // and not overridden.
        CountrySelectDialog(this) {
            countryPo = it
            countrySelected = true
            uiCountry.text = countryPo.showName
        }.showPopupWindow()
    }

    @PreventQuickOnClick(R.id.login_forget_pwd)
    fun onClickForgetPwd() {
        // The forgotten-password page receives the current trimmed account text and country.
        skipToFragment(ForgetPwdFragment(uiEmail.text.toString().trim(), countryPo))
    }

    @PreventQuickOnClick(R.id.tv_tourist)
    fun onClickTourist() {
        showBottomDialog()
    }

    @PreventQuickOnClick(R.id.login_weixin)
    fun onClickWeixin() {
        // Stores this fragment in the companion's static slot before starting WeChat login; it
        // stays set until onDestroy clears it.
        a = this;
        WxLogin.longWx()
    }

    @PreventQuickOnClick(R.id.login_facebook)
    fun onClickFacebook() {
        // The listener must be registered before faceBookLogin is called; only success continues,
        // and cancel or error do nothing.
        FaceBookLoginManager.getInstance().initFaceBook(activity, object : OnLoginFaceBookSuccessListener {
            override fun OnSuccess(loginResult: LoginResult?) {
                faceBookLogin(loginResult?.accessToken?.token, loginResult?.accessToken?.userId)
            }

            override fun onCancel() {

            }

            override fun onError(error: FacebookException?) {

            }
        })
        FaceBookLoginManager.getInstance().faceBookLogin(context)
    }

    val google_appid = "GOOGLE_CLIENT_ID_PLACEHOLDER"

    @PreventQuickOnClick(R.id.login_google)
    fun onClickGoogle() {
        // A sign-out is requested first, with an empty callback, before a new sign-in client is
        // built.
        GoogleLoginManager.GoogleSingOut(activity, google_appid, object : OnGoogleSignOutListener {
            override fun GoogleSingOutSuccess(googleSignInOptions: GoogleSignInOptions?, googleApiClient: GoogleApiClient?) {
            }
        })

        // The sign-in options ask for an ID token for google_appid and for the user's email.
        val requestServerAuthCode = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(google_appid)
                .requestEmail()
                .build()

        // enableAutoManage with client id 1 ties the client to the activity; onPause calls
        // stopAutoManage to release it.
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity()).enableAutoManage(requireActivity(), 1) { }.addApi(Auth.GOOGLE_SIGN_IN_API, requestServerAuthCode).build()

        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient!!)
        // Request code 0 matches the 0 passed to GoogleLoginManager.onActivityResult below.
        startActivityForResult(signInIntent, 0)
    }



    /**
     * 微信登录
     */


    fun wxLoginByCode(code: String) {
        // The loading dialog covers only the agreement fetch: it is shown in onStart and hidden in
        // onFinally, whatever the outcome.
        rxLifeScope.launch({
            val agreement: AgreementPo = repository.getPrivacyAgreement().await()
            UserClauseDialog(requireContext(), wxLoginByCodeAgree(this@LoginFragment, agreement, code)).showPopupWindow()
        }, onStart = {
            showLoadingDialog(cancel = wxLoginByCodeLoadingCancel())
        }, onFinally = { hideLoadingDialog() })
    }

    /**
     * 微信登录
     */


    @Deprecated("nouse")
    fun wxLogin(access_token: String?, openid: String?) {
        // Follows the same agreement-then-clause-dialog pattern as the other social logins,
        // passing the token and openid to wxLoginAgree.
        rxLifeScope.launch({
            val agreement: AgreementPo = repository.getPrivacyAgreement().await()
            UserClauseDialog(requireContext(), wxLoginAgree(this@LoginFragment, agreement, access_token, openid)).showPopupWindow()
        }, onStart = {
            showLoadingDialog(cancel = wxLoginLoadingCancel())
        }, onFinally = { hideLoadingDialog() })
    }

    /**
     * facebook登录
     */

    private fun faceBookLogin(access_token: String?, openid: String?) {
        rxLifeScope.launch({
            val agreement: AgreementPo = repository.getPrivacyAgreement().await()
            UserClauseDialog(requireContext(), faceBookLoginAgree(this@LoginFragment, agreement, access_token, openid)).showPopupWindow()
        }, onStart = {
            showLoadingDialog(cancel = faceBookLoginLoadingCancel())
        }, onFinally = { hideLoadingDialog() })
    }

    /**
     * google登录
     */

    private fun googleLogin(id_token: String?, google_user_id: String?) {
        rxLifeScope.launch({
            val agreement: AgreementPo = repository.getPrivacyAgreement().await()
            UserClauseDialog(requireContext(), googleLoginAgree(this@LoginFragment, agreement, id_token, google_user_id)).showPopupWindow()
        }, onStart = {
            showLoadingDialog(cancel = googleLoginLoadingCancel())
        }, onFinally = { hideLoadingDialog() })
    }

    private fun showBottomDialog() {
        // dialog is null if the fragment has no context, and the !! below would then throw.
        val dialog = context?.let { Dialog(it, R.style.DialogTheme) }
        val view = View.inflate(context, R.layout.dialog, null)
        dialog!!.setContentView(view)
        val window = dialog.window
        window!!.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.main_menu_animStyle)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
        // The sheet shows the current country; tapping it closes the sheet and opens a country
        // picker whose action comes from showBottomDialogCountryAction.
        var uiLoginCountryExperience: TextView = dialog.findViewById(R.id.login_country_experience)
        uiLoginCountryExperience.text = countryPo.showName
        uiLoginCountryExperience.setOnClickListener {
            dialog.dismiss()
            CountrySelectDialog(this, showBottomDialogCountryAction(dialog, this, uiLoginCountryExperience)).showPopupWindow()
        }


        // Continuing as a guest starts temporaryLogin and closes the sheet.
        dialog.findViewById<TextView>(R.id.rb_continue_experience).setOnClickListener {
            if (countryPo == null) {
                ToastUtils.show(getString(R.string.app_text208))
                return@setOnClickListener
            }
            temporaryLogin()
            dialog.dismiss()

        }
    }

    /**
     * Guest login goes through the same clause dialog, with the callback from temporaryLoginAgree.
     */
    fun temporaryLogin() {
        rxLifeScope.launch({
            val agreement: AgreementPo = repository.getPrivacyAgreement().await()
            UserClauseDialog(requireContext(), temporaryLoginAgree(this@LoginFragment, agreement)).showPopupWindow()
        }, onStart = {
            showLoadingDialog(cancel = temporaryLoginLoadingCancel())
        }, onFinally = { hideLoadingDialog() })


    }

    /**
     * a is a property backed by loginfragmen, giving static access to the current login fragment.
     */
    companion object AFactory {
        var loginfragmen: LoginFragment? = null
        var a: LoginFragment?
            get() {
                return loginfragmen
            }
            set(value) {
                loginfragmen = value
            }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Google result is handed to GoogleLoginManager with expected code 0; on success the
        // token and user id go to googleLogin.
        GoogleLoginManager.onActivityResult(requestCode, data, 0, object : OnLoginSuccessListener {
            override fun onSuccessResult(googleToken: String?, google_user_id: String?) { //googleToken为google登录成功后返回的Token值
                googleLogin(googleToken, google_user_id)
            }
        })
    }

    /**
     * 构造登录页面
     */
    constructor(imel: String?, pwd: String?) :super(){
        this.imel = imel
        this.reqPwd = pwd
    }
    /**
     * The no-argument constructor leaves imel and reqPwd null, so only saved state can fill the
     * fields.
     */
    constructor():super()
    override fun onPause() {
        super.onPause()
        // The client is released on every pause, so a later Google click builds a new one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient?.stopAutoManage(requireActivity())
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient?.disconnect()
        }
    }

    override fun onDestroy() {
        //清空factory里面留存的对象
        a = null
        super.onDestroy()
    }
}
