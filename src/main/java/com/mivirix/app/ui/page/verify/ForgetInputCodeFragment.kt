package com.mivirix.app.ui.page.verify

import app.oupespower.app.R
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.utils.anno.LayoutId

/**
 * Password reset step 2: the code sent to the email or phone is typed in and checked, then the
 * new password is set in ForgetSetPwdFragment with the same code.
 */
@LayoutId(R.layout.fragment_bind_input_code)
class ForgetInputCodeFragment : InputCodeFragment {

    constructor() : super()

    constructor(isEmail: Boolean, account: String, countryPo: CountryPo.CountryPoInfoPo?) : super(isEmail, account, countryPo)

    override val function = FUNCTION_FORGET

    override suspend fun sendCode() {
        if (isEmail) repository.toSendEmailCodeWithForget(account).await()
        else repository.toSendPhoneCodeWithForget(account, countryPo!!.numberCode).await()
    }

    override fun nextStep(code: String) = ForgetSetPwdFragment(isEmail, account, code, countryPo)

    companion object {
        /** The verification-code purpose the server checks a password-reset code against. */
        const val FUNCTION_FORGET = 2
    }
}
