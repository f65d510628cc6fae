/*
 * Builds the about page: it shows the app version, a download QR image, an update badge and an
 * optional test host, and opens feedback, rating, share, agreement and short-video pages from
 * click handlers. The lazy load seeds the agreement from local storage and then replaces it from
 * the network, so the two agreement handlers use whichever value is current when tapped. Two
 * update checks exist: a silent one on load that only reveals the badge, and one on tap that shows
 * a loading dialog and then either the update dialog or a toast.
 */
package com.mivirix.app.ui.page.other

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R

import com.bumptech.glide.request.RequestOptions
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.repository.getPrivacyAgreementInLocal
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.FeedbackDialog
import com.mivirix.app.ui.page.alert.UpdateAppDialog
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.LanguageUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResString

import java.net.URI

@LayoutId(R.layout.fragment_about)
class AboutFragment : BaseFragment() {
    @BindView(R.id.about_app_code)
    lateinit var uiAboutAppCode: ImageView

    @BindView(R.id.about_version)
    lateinit var uiVersion: TextView

    @BindView(R.id.update_tv)
    lateinit var uiUpdateTv: View

    // 协议内容
    var agreement: AgreementPo? = null

    /**
     * Runs all view setup once the fragment is first shown; the bound views are read here, so they
     * must be bound before this runs.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        // The local copy makes the agreement links usable before the network request below
        // finishes.
        agreement = repository.getPrivacyAgreementInLocal()
        setHeadCommonTvHeadEvent(getString(R.string.about_fragment_title), null)
        if (!Lg.isDebug) {
            uiVersion.text = String.format(
                getResString(R.string.about_fragment_app_version),
                AppUtils.getAppVersionName() + if (Lg.isDebug) " release" else ""
            )
        } else {
            // In debug builds the version text also carries the first host label of the configured
            // domain.
            uiVersion.text = String.format(
                getResString(R.string.about_fragment_app_version),
                AppUtils.getAppVersionName() + if (Lg.isDebug) " release " + getConfigDomain() else ""
            )
        }

        // 获取协议内容
        rxLifeScope.launch {
            // The network result overwrites the local copy; if it never arrives, the local copy
            // stays in use.
            agreement = repository.getPrivacyAgreement().await()
        }

        // 版本更新协程
        rxLifeScope.launch {
            // 获取最新版本信息
            val appUpdatePo = repository.getAppVersionInfo().await()
            // Only a strictly newer remote code shows the badge: a remote 12 against a local 11
            // shows it, and 11 against 11 does not.
            if (appUpdatePo.versionCode > AppUtils.getAppVersionCode()) {
                uiUpdateTv.visibility = View.VISIBLE
            }
        }

        // The bundled mipmap is shown as the placeholder until the remote image loads.
        GlideApp.with(this)
            .applyDefaultRequestOptions(RequestOptions.placeholderOf(R.mipmap.app_qr_code_for_download))
            .load("https://app-vendor.example/static/image/qr.jpg").into(uiAboutAppCode)

        // A null result from isTestServer counts as false here.
        if (AppParams.isTestServer() == true) {
            view?.findViewById<TextView>(R.id.debug_url)?.run {
                text = AppParams.testHost
                visibility = View.VISIBLE
            }
        }
    }

    @PreventQuickOnClick(R.id.encourageUsLlt)
    fun onClickEncourageUs() {
        // The first lambda handles feedback and the second handles rating.
        val feedbackDialog = FeedbackDialog(context, {
            // 意见反馈
            skipToWebView(HttpConfig.feedBackUrl, getString(R.string.app_help))
        }) {
            // 给个好评
            val marketUri = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=${AppUtils.getPackageName()}"))

            // The store scheme is tried first; the web link is the fallback, and it also starts
            // only if some activity can handle it, so neither path starts an activity that cannot
            // be resolved.
            if (marketUri.resolveActivity(AppUtils.packageManager) != null) {
                startActivity(marketUri)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${AppUtils.getPackageName()}"))
                if (intent.resolveActivity(AppUtils.packageManager) != null) {
                    startActivity(intent)
                }
            }
        }
        feedbackDialog.showPopupWindow()
    }

    /**
     * 发现新版本
     */
    @PreventQuickOnClick(R.id.letUsSeeLlt)
    fun onClickFindUpdate() {
        // onStart and onFinally bracket the request, so the loading dialog is hidden whether the
        // check succeeds or fails.
        rxLifeScope.launch({
            val appUpdatePo = repository.getAppVersionInfo().await()
            if (appUpdatePo.versionCode > AppUtils.getAppVersionCode()) {
                val updateAppDialog = UpdateAppDialog(requireContext(), appUpdatePo)
                updateAppDialog.showPopupWindow()
            } else {
                ToastUtils.show(getString(R.string.about_fragment_text6))
            }
        }, onStart = {
            // 这里是协程开始之前执行的代码，如果协程需要显示加载框，可在这里进行操作
            showLoadingDialog()
        }, onFinally = {
            // 这里是协程执行完成之后执行的代码，如果协程需要显示加载框，可在这里进行操作
            hideLoadingDialog()
        })
    }

    @PreventQuickOnClick(R.id.ll_user_agreement)
    fun onClickPrivateClause() {
        // If no agreement has loaded, or its URL is null, the tap does nothing.
        agreement?.privacyUrl?.let {
            skipToWebView(it, getResString(R.string.about_fragment_text3))
        }
    }

    @PreventQuickOnClick(R.id.ll_privacy_agreement)
    fun onClickServerClause() {
        agreement?.termUrl?.let {
            skipToWebView(url = it, title = getResString(R.string.about_fragment_text4))
        }
    }

    @OnClick(R.id.toktok)
    fun onClickToktok() {
        // Only the exact language code "zh" takes the first branch; every other code, including
        // regional variants, takes the second.
        when (LanguageUtils.getLanguage()) {
            "zh" -> SkipUtils.skipToDouyin()
            else -> SkipUtils.skipToTiktok()
        }
    }

    @OnClick(R.id.shareToLlt)
    fun onClickShare() {
        shareToApp("https://download.app-vendor.example/download/downLoad.html")
    }

    private fun shareToApp(shareApp: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(Intent.EXTRA_TEXT, shareApp)
        intent.type = "text/plain"
        // The chooser is started from the application-wide context, which needs
        // FLAG_ACTIVITY_NEW_TASK because that context is not an activity.
        CommonInitImpl.context.startActivity(Intent.createChooser(intent, getResString(com.wang.avi.R.string.app_name)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * Returns the host up to its first dot: for the host "api.example.com" this is "api".
     */
    private fun getConfigDomain(): String {
        val uri = URI.create(HttpConfig.DOHOME_DOMAIN)
        val host: String = uri.host
        return host.substring(0, host.indexOf("."))
    }
}
