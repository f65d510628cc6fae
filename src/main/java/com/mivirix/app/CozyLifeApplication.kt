/*
 * Application entry point. Loading the class first sets the pull-to-refresh defaults, so every
 * SmartRefreshLayout gets OneRefreshHeader. In attachBaseContext and then in onCreate, the four
 * module initialisers are called in one fixed order: Common, Net, Tiny, then App. After the
 * modules, onCreate registers the crash handler and the WeChat-style login helper, and onTerminate
 * tears the modules down in the same order.
 */
package com.mivirix.app

import android.app.Application
import android.content.Context

import app.oupespower.app.wxapi.WxLogin

import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.crash.CrashHandler
import com.mivirix.app.ui.cview.OneRefreshHeader
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.net.init.NetInitImpl
import com.mivirix.tiny.init.TinyInitImpl
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshInitializer

class CozyLifeApplication : Application() {

    companion object {
        /**
         * lateinit with no assignment shown here, so reading it before something sets it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mainVM: MainViewModel

        init {
            // The initializer body is empty, so layouts keep their own defaults apart from the
            // header.
            SmartRefreshLayout.setDefaultRefreshInitializer(DefaultRefreshInitializer { context, layout ->
            })
            SmartRefreshLayout.setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator { context,
                                                                                            layout ->
                OneRefreshHeader(context)
            })
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Modules start before the crash handler is registered, so a failure during module setup
        // is not routed through CrashHandler.
        initModule()
        CrashHandler.register(this)
        WxLogin.initWx(this)
    }

    private fun initModule() {
        CommonInitImpl.onCreate(this)
        NetInitImpl.onCreate(this)
        TinyInitImpl.onCreate(this)
        AppInit.onCreate(this)
    }

    override fun attachBaseContext(base: Context?) {
        // super must run first: it sets the base context that the module hooks may read through
        // this.
        super.attachBaseContext(base)
        CommonInitImpl.attachBaseContext(this)
        NetInitImpl.attachBaseContext(this)
        TinyInitImpl.attachBaseContext(this)
        AppInit.attachBaseContext(this)
    }

    private fun deInitModule() {
        CommonInitImpl.onDestory(this)
        NetInitImpl.onDestory(this)
        TinyInitImpl.onDestory(this)
        AppInit.onDestory(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        deInitModule()
    }

}
