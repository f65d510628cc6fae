package com.mivirix.tiny.init

import android.app.Application
import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework
import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil
import com.alipay.mobile.nebula.provider.H5AppCenterPresetProvider
import com.alipay.mobile.nebula.provider.TinyOptionMenuViewProvider
import com.alipay.mobile.nebula.util.H5Utils
import com.mpaas.mas.adapter.api.MPLogger
import com.mpaas.nebula.adapter.api.MPNebula
import com.mpaas.nebula.adapter.api.MPNebulaOfflineInfo
import com.mpaas.tinyappcommonres.TinyAppCenterPresetProvider
import com.mivirix.common.init.BaseInit
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.tryCatch
import com.mivirix.tiny.mpaas.MpaasJSApiPlugin
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.menu.TinyOptionMenuView

internal object TinyInitImpl : BaseInit() {

    override fun onCreate(app: Application) {
        super.onCreate(app)
        if (!QuinoxlessFramework.initSuccess()) {
            tryCatch { QuinoxlessFramework.init() }
        }
    }

    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)
        QuinoxlessPrivacyUtil.sendPrivacyAgreedBroadcast(app)
        QuinoxlessPrivacyUtil.isUserAgreed(app)
        QuinoxlessPrivacyUtil.setUserAgreedState(app, true)
    }

    override fun attachBaseContext(app: Application) {
        super.attachBaseContext(app)
        QuinoxlessFramework.setup(app) {
            Lg.d("小程序Mpaas初始化回调")
            H5Utils.setProvider(
                H5AppCenterPresetProvider::class.java.name,
                TinyAppCenterPresetProvider()
            )
            H5Utils.setProvider(TinyOptionMenuViewProvider::class.java.name,
                TinyOptionMenuViewProvider { context ->
                    TinyOptionMenuView(context)
                })
            MPNebula.registerH5Plugin(
                MpaasJSApiPlugin::class.java.name,
                "",
                "page",
                arrayOf(MpaasChannel.SET_COLOR, MpaasChannel.SEND_CMD, MpaasChannel.SEND_BLE, MpaasChannel.SEND_TOWEB)
            )
            laodOffline()
            MPLogger.setUserId(MpaasApi.userId)
        }
    }

    /**
     * 加载离线包
     */
    private fun laodOffline() {
        BgHandler.handler.post {
            MPNebula.loadOfflineNebula(
                "h5_json.json",
                MPNebulaOfflineInfo(
                    "2023022411370001_1.0.22.0.amr",
                    "2023022411370001",
                    "1.0.22.0"
                ),
                MPNebulaOfflineInfo(
                    "2023102711530002_1.0.1.0.amr",
                    "2023102711530002",
                    "1.0.1.0"
                )
            )
            MPNebula.enableAppVerification(
                "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        "" +
                        ""
            )
        }
    }

    override fun onDestory(app: Application) {
        super.onDestory(app)
    }
}
