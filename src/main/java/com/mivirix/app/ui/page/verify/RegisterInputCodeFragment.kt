package com.mivirix.app.ui.page.verify

import app.oupespower.app.R
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.utils.anno.LayoutId

/**
 * Registration step 2: the code sent to the email or phone is typed in and checked, then the
 * password is set in RegisterSetPwdFragment with the same code.
 */
@LayoutId(R.layout.fragment_bind_input_code)
class RegisterInputCodeFragment : InputCodeFragment {

    constructor() : super()

    constructor(isEmail: Boolean, account: String, countryPo: CountryPo.CountryPoInfoPo) : super(isEmail, account, countryPo)

    override val function = FUNCTION_REGISTER

    override suspend fun sendCode() {
        if (isEmail) repository.toSendEmailCodeWithRegister(account, countryPo?.numberCode).await()
        else repository.toSendPhoneCodeWithRegister(account, countryPo!!.numberCode).await()
    }

    override fun nextStep(code: String) = RegisterSetPwdFragment(isEmail, account, code, countryPo)

    companion object {
        /** The verification-code purpose the server checks a registration code against. */
        const val FUNCTION_REGISTER = 1
    }
}
