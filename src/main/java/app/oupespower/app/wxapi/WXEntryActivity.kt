/*
 * WeChat hands its reply back as an intent, and both the first start and any later intent pass it
 * to the SDK handler, which calls back onReq or onResp. The activity closes at once when the SDK
 * was never set up or the intent is not one the SDK handles.
 */
package app.oupespower.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivirix.app.ui.page.verify.LoginFragment
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * The activity WeChat starts with its answer; a granted sign-in hands the code to the open login
 * screen.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (WxLogin.api?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (WxLogin.api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Only a successful SendAuth answer has a code worth using; a cancelled or denied sign-in,
        // or any other response type, just closes the activity.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // When LoginFragment.a is null, the safe call drops the code.
            resp.code?.let { LoginFragment.a?.wxLoginByCode(it) }
        }
        finish()
    }
}
