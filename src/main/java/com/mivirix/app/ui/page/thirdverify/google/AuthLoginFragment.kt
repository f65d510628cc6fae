package com.mivirix.app.ui.page.thirdverify.google

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.thirdverify.showThirdLinkPage

/**
 * Opened when the Google Home app hands the user over to link accounts (StartUpActivity,
 * jump_type "google"): on consent an authorization code for client "10" is fetched and returned
 * to the caller as the activity result.
 */
@LayoutId(R.layout.fragment_third_link)
class AuthLoginFragment : BaseFragment() {

    override fun onLazyLoad() {
        super.onLazyLoad()
        showThirdLinkPage(R.string.third_link_google_title, R.mipmap.app_third_google, R.string.third_link_google_auth, R.string.third_link_agree, { authorize() })
    }

    private fun authorize() {
        rxLifeScope.launch({
            val code = repository.getGoogleLinkAuthCode().await().getString("auth_code")
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("AUTHORIZATION_CODE", code))
            activity?.finish()
        }, {
            ToastUtils.show(it.message.toString())
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }
}
