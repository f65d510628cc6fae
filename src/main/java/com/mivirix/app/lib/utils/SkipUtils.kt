/*
 * Starts screens from a context that may not be an Activity, so each Intent carries
 * FLAG_ACTIVITY_NEW_TASK and is started from AppInit.context. In-app screens are handed over in
 * two steps: the target Fragment is stored with JumpActivity.setFragment or
 * BaseWebviewActivity.setFragment, and then that host activity is launched. skipNoRepeat adds a
 * 600 ms guard around skip, and the login helpers can wipe local state before opening the login
 * screen.
 */
package com.mivirix.app.lib.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.mivirix.app.AppParams
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.ui.base.BaseWebViewFragment
import com.mivirix.app.ui.base.BaseWebviewActivity
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.app.ui.page.verify.LoginFragment
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.CrashUtils
import com.mivirix.net.api.NetApi

object SkipUtils {
    /**
     * Captured the first time the object is used, so AppInit.context must already be set by then;
     * only skipToSetting reads this copy, while the other methods read AppInit.context on each
     * call.
     */
    private val context = AppInit.context

    fun restartApp() {
        val intent = AppUtils.packageManager.getLaunchIntentForPackage(AppUtils.getPackageName())
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInit.context.startActivity(intent)
    }

    /**
     * Nothing here catches the ActivityNotFoundException that startActivity throws when no app can
     * handle the URI.
     */
    fun skipToDeepLink(deepLink:String){
        Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).also {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppInit.context?.startActivity(it)
        }
    }



    /**
     * The lock keeps one call's setFragment and startActivity together, so a concurrent skip
     * cannot slip its own fragment in between them; flag, when given, is added on top of NEW_TASK.
     */
    @Synchronized
    fun skip(fragment: Fragment,flag:Int? = null){
        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skip",fragment::class.java.name)
        JumpActivity.setFragment(fragment)
        val context = AppInit.context
        Intent(context,JumpActivity::class.java).also{ it ->
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            flag?.let { f-> it.addFlags(f) }
            context.startActivity(it)
        }
    }

    private var lastSkipTime = 0L
    fun skipNoRepeat(fragment: Fragment,flag:Int? = null){
        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skipNoRepeat",fragment::class.java.name)
        // Strictly more than 600 ms must pass. With the last skip at 1000, a call at 1600 is
        // dropped and a call at 1601 goes through; a dropped call leaves lastSkipTime unchanged.
        if (System.currentTimeMillis() - lastSkipTime > 600){
        skip(fragment,flag)
        lastSkipTime = System.currentTimeMillis()
        }
    }

    fun skipToSetting(){
        val intent = Intent(Settings.ACTION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Uses the same handoff as skip, but without the lock or the repeat guard.
     */
    fun skipToWebview(url:String,title:String? = null,isBackInterceptEvent:Boolean = true,isShowRightImage:Boolean = false){
        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skip",BaseWebViewFragment::class.java.name)
        BaseWebviewActivity.setFragment(BaseWebViewFragment(url,title,isBackInterceptEvent, isShowRightImage = isShowRightImage))
        val context = AppInit.context
        Intent(context, BaseWebviewActivity::class.java).also{
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(it)
        }
    }

    fun skipToWebviewForRight(url:String,title:String? = null,isBackInterceptEvent:Boolean = true,isShowRightImage:Boolean = true,isFAQImageFrom:String = "2"){
        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skipForRight",BaseWebViewFragment::class.java.name)
        BaseWebviewActivity.setFragment(BaseWebViewFragment(url,title,isBackInterceptEvent, isShowRightImage = isShowRightImage, isFAQImageFrom = isFAQImageFrom))
        val context = AppInit.context
        Intent(context, BaseWebviewActivity::class.java).also{
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(it)
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the current task, so the login host stands alone
     * on it. The reset still runs even when skipNoRepeat drops the navigation.
     */
    fun skipToLogin(isResetData:Boolean = true){
        if (isResetData) {
            Repository.clearAllMMKV()
            CacheUtil.clearAllCache()
            NetApi.clear()
            // A null token removes every pending callback and message.
            BgHandler.handler.removeCallbacksAndMessages(null)
            AppParams.citys = null
        }
        skipNoRepeat(LoginFragment(),Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    /**
     * Runs the same reset as skipToLogin except that AppParams.citys is kept; imel and pwd are
     * passed to LoginFragment.
     */
    fun registerSkipToLogin(isResetData:Boolean = true,imel:String,pwd:String){
        if (isResetData) {
            Repository.clearAllMMKV()
            CacheUtil.clearAllCache()
            NetApi.clear()
            BgHandler.handler.removeCallbacksAndMessages(null)
        }
        skipNoRepeat(LoginFragment(imel,pwd),Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }


    /**
     * getPackageInfo throws NameNotFoundException when pkg is not installed, which leaves flag
     * false; in that case the web link opens only if HttpConfig.amazonDeepLink2 is non-null.
     */
    fun skipToDouyin() {
        var flag = false
        val pkg = "com.ss.android.ugc.aweme"
        try {
            AppUtils.packageManager.getPackageInfo(pkg, 256)
            flag = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        if (flag) {
            val url = "snssdk1128://user/profile/100000000000"

            skipToDeepLink(url)
        } else {
            if (HttpConfig.amazonDeepLink2 != null) {
                skipToDeepLink("https://v.douyin.com/example/")
            }
        }
    }

    /**
     * Uses the same check, package and links as skipToDouyin.
     */
    fun skipToTiktok() {
        var flag = false
        val pkg = "com.ss.android.ugc.aweme"
        try {
            AppUtils.packageManager.getPackageInfo(pkg, 256)
            flag = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        if (flag) {
            val url = "snssdk1128://user/profile/100000000000"
            skipToDeepLink(url)
        } else {
            if (HttpConfig.amazonDeepLink2 != null) {
                skipToDeepLink("https://v.douyin.com/example/")
            }
        }
    }
}
