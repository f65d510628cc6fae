/*
 * Routes app start-up on whether a stored token exists. With no token, it requests the privacy
 * agreement, shows a clause dialog that cannot be dismissed and, on the first choice, initialises
 * modules and domains before routing to Google auth or login. With a token, it initialises right
 * away, loads device models and forwards the intent to MainActivity. initDnsDomain applies cached
 * domain and config first, then starts two background requests whose suggested domains overwrite
 * HttpConfig.DOHOME_DOMAIN and NetApi.tinyDomain, so whichever succeeds last wins. Launcher
 * shortcuts registered on each create point back to this activity.
 */
package com.mivirix.app.ui.page

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.gyf.immersionbar.ImmersionBar
import com.mivirix.app.AppParams
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.Shortcut
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getConfigInLocal
import com.mivirix.app.lib.repository.getSuggessDnsInLocal
import com.mivirix.app.lib.repository.getToken
import com.mivirix.app.lib.repository.initDeviceModels
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.ui.base.BaseActivity
import com.mivirix.app.ui.page.alert.UserClauseDialog
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.thirdverify.google.AuthLoginFragment
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.utils.LanguageUtils
import com.mivirix.common.utils.tryCatch
import com.mivirix.net.api.NetApi
import com.mivirix.net.init.NetInitImpl
import com.mivirix.tiny.init.TinyInitImpl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rxhttp.await
import rxhttp.retry

class StartUpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout and dark status-bar font are applied only above Android 11 (R); at R and
        // below this method sets no content view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            setContentView(R.layout.activity_start_up)
            ImmersionBar.with(this).statusBarDarkFont(true).init()
        }

        tryCatch { setupShortcuts() }

        val token = repository.getToken()

        // A null or blank token takes the consent path, and the dialog's callbacks decide where
        // the user goes.
        if (token.isNullOrBlank()) {
            rxLifeScope.launch {
                // Started in rxLifeScope, so the request is tied to this activity's lifecycle; it
                // is tried up to 3 more times on failure.
                repository.getPrivacyAgreement().retry(3).await()
            }
            // The first lambda initialises modules once, sets domains and routes; the trailing
            // lambda only finishes the activity.
            val userClauseDialog = UserClauseDialog(this, {
                if (!AppParams.isAlreadInit) {
                    AppParams.isAlreadInit = true
                    initAppModule()
                }
                initDnsDomain()
                // jump_type "google" opens AuthLoginFragment and a missing jump_type calls
                // skipToLogin; any other value yields Unit from let, so neither runs and the
                // activity just finishes.
                intent.getStringExtra("jump_type")?.let {
                    if (it == "google") skipToFragment(AuthLoginFragment())
                } ?: skipToLogin(true)
                finish()
            }) {
                finish()
            }
            // Back press and outside touches are disabled so the dialog closes only through one of
            // its two callbacks.
            userClauseDialog
                .setBackPressEnable(false)
                .setOutSideDismiss(false)
                .showPopupWindow()
        } else {
            // The shared flag keeps module initialisation from running again when this activity is
            // recreated within the same process.
            if (!AppParams.isAlreadInit) {
                AppParams.isAlreadInit = true
                initAppModule()
            }
            rxLifeScope.launch {
                // The token is read again inside the coroutine, and device models load only if it
                // is still present.
                if (repository.getToken().isNullOrBlank()) return@launch
                repository.initDeviceModels(this)
            }
            initDnsDomain()
            // When the restore extra is true, the activity finishes without opening any screen.
            when (intent.getBooleanExtra("isRestoreAndClassLoaderIsNull", false)) {
                true -> {
                    finish()
                }
                else -> {
                    skipToMain()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * Applies the same jump_type rule; with no jump_type, it retargets the incoming intent itself
     * to MainActivity, so its extras, such as a shortcut's key_v1 and msg, carry through.
     */
    private fun skipToMain() {
        intent.getStringExtra("jump_type")?.let {
            if (it == "google") skipToFragment(AuthLoginFragment())
        } ?: run {
            if (repository.getToken().isBlank()) skipToLogin(true)
            else {
                intent?.setClass(this, MainActivity::class.java)
                startActivity(intent)
            }
        }
        finish()
    }

    /**
     * Stores the current language first, then notifies each module's clause-agreed hook in this
     * fixed order.
     */
    private fun initAppModule() {
        AppParams.language = LanguageUtils.getLanguage()
        CommonInitImpl.userAlreadyAgreeClause(application)
        NetInitImpl.userAlreadyAgreeClause(application)
        TinyInitImpl.userAlreadyAgreeClause(application)
        AppInit.userAlreadyAgreeClause(application)
    }

    fun initDnsDomain(callback: (String, String) -> Unit = { _, _ -> }) {
        //callback 接收两个参数：域名和地址来源标识（使用本地缓存时为 "local"）
        NetApi.tinyDomain =
            HttpConfig.DOHOME_DOMAIN.removePrefix("https://").removePrefix("http://")
        // A cached suggestion replaces both values and is the only case where callback runs, with
        // source "local"; the remote updates below never call it.
        if (repository.getSuggessDnsInLocal() != null) {
            repository.getSuggessDnsInLocal()?.suggest?.let {
                HttpConfig.DOHOME_DOMAIN = "https://$it"
                NetApi.tinyDomain = it
                callback(it, "local")
            }
        }
        // The cached config becomes AppParams.config before any remote response arrives.
        repository.getConfigInLocal()?.run {
            AppParams.config = this
        }
        // Runs in GlobalScope, independent of this activity; a failure after the retries is only
        // printed, leaving the current domain in place.
        GlobalScope.launch {
            try{
                val result = Repository.globalRepository.getConfigByUs()
                    .retry(3)
                    .await()
                result.domain?.suggest?.let {
                    // Both requests lock on the same class object so DOHOME_DOMAIN and tinyDomain
                    // change as a pair.
                    synchronized(StartUpActivity::class.java) {
                        HttpConfig.DOHOME_DOMAIN = "https://$it"
                        NetApi.tinyDomain = it
                    }
                }
            }catch (ex :Exception){
                ex.printStackTrace()
            }

        }
        GlobalScope.launch {
            try{
                val result = Repository.globalRepository.getConfigByCn().retry(3).await()
                result.domain?.suggest?.let {
                    synchronized(StartUpActivity::class.java) {
                        HttpConfig.DOHOME_DOMAIN = "https://$it"
                        NetApi.tinyDomain = it
                    }
                }
            }catch(ex :Exception){
                ex.printStackTrace()
            }

        }
    }

    private fun setupShortcuts() {
        // Dynamic shortcuts need API 25 (N_MR1), so older devices get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            val shortcutArray = arrayListOf<Shortcut>()
            shortcutArray.add(
                Shortcut(
                    R.mipmap.icon_touch_scan,
                    getString(R.string.app_text631)
                )
            )
            shortcutArray.add(
                Shortcut(
                    R.mipmap.icon_touch_adddevice,
                    getString(R.string.app_text630)
                )
            )
            // Each shortcut gets the id touch_N and an intent back to this activity with extras
            // key_v1 "LongPressData" and msg N; msg is 1 for the scan entry and 2 for the
            // add-device entry.
            val eights = mutableListOf<ShortcutInfo>()
            for (i in shortcutArray.indices) {
                val bundle = Bundle()
                val shortcutIntent = Intent(this, StartUpActivity::class.java)
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                shortcutIntent.action = Intent.ACTION_VIEW
                shortcutIntent.apply {
                    bundle.putString("key_v1", "LongPressData")
                    bundle.putInt("msg", i + 1)
                    putExtras(bundle)
                }
                val shortcut =
                    ShortcutInfo.Builder(this, "touch_${i + 1}")
                        .setShortLabel(shortcutArray[i].name)
                        .setLongLabel(shortcutArray[i].name)
                        .setIcon(Icon.createWithResource(this, shortcutArray[i].icon))
                        .setIntent(shortcutIntent)
                        .build()
                eights.add(shortcut)
            }
            // Assigning the list replaces the whole dynamic set, so repeat launches do not add
            // duplicates.
            shortcutManager.dynamicShortcuts = eights
        }
    }
}
