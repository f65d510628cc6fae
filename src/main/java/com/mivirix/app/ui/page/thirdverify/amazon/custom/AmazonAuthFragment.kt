package com.mivirix.app.ui.page.thirdverify.amazon.custom

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.thirdverify.showThirdLinkPage

/**
 * Finishes Alexa account linking from a redirect. With a "code" (Login with Amazon answered) the
 * code is sent to the cloud to link the skill; with "client_id" and "redirect_uri" (the Alexa app
 * asks this app to authorize) an authorization code is fetched and handed back to redirect_uri.
 */
@LayoutId(R.layout.fragment_third_link)
class AmazonAuthFragment() : BaseVmFragment() {
    private var data: Uri? = null

    constructor(intent: Intent) : this() {
        data = intent.data
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("data", data?.toString())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.getString("data")?.let { data = Uri.parse(it) }
        showThirdLinkPage(R.string.third_link_alexa_title, R.mipmap.app_third_alexa, R.string.third_link_linking, null)
        val uri = data ?: return
        val code = uri.getQueryParameter("code")
        val clientId = uri.getQueryParameter("client_id")
        val redirectUri = uri.getQueryParameter("redirect_uri")
        rxLifeScope.launch({
            if (code != null) {
                repository.toAlexaLink(code, REDIRECT_URI).await()
                getMainVM().updateUserInfo()
                skipToFragment(AmazonBindSuccessFragment())
            } else if (clientId != null && redirectUri != null) {
                val authCode = repository.getAmazonLinkAuthCode(redirectUri, clientId).await().getString("auth_code")
                val back = Uri.parse(redirectUri).buildUpon().appendQueryParameter("code", authCode)
                uri.getQueryParameter("state")?.let { back.appendQueryParameter("state", it) }
                startActivity(Intent(Intent.ACTION_VIEW, back.build()))
            }
            activity?.finish()
        }, {
            ToastUtils.show(it.message.toString())
            activity?.finish()
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }

    companion object {
        /** The redirect URI the consent links name (HttpConfig.getAmazonDeepLink). */
        const val REDIRECT_URI = "https://us-legacy.backend.example/android/alexa"
    }
}
