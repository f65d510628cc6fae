package app.oupespower.app.wxapi

import android.app.Application
import com.hjq.toast.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat sign-in through the WeChat SDK: the app registers once at start-up, and a login sends an
 * authorization request; WeChat answers in WXEntryActivity with a code.
 */
object WxLogin {
    const val APP_ID = "WECHAT_APP_ID_PLACEHOLDER"

    var api: IWXAPI? = null
        private set

    fun initWx(app: Application) {
        api = WXAPIFactory.createWXAPI(app, APP_ID, true).apply { registerApp(APP_ID) }
    }

    fun longWx() {
        val wx = api ?: return
        if (!wx.isWXAppInstalled) {
            ToastUtils.show("WeChat is not installed")
            return
        }
        wx.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_login"
        })
    }
}
