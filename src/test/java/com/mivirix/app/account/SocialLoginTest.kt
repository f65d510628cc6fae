/*
 * Runs each sign-in provider's round trip under Robolectric. Each test opens a LoginFragment
 * through Screens and clicks the provider's button. It checks which SDK activity was asked for,
 * then feeds back the answer that SDK would give. agreeAndHome then accepts the user clause, waits
 * until MainActivity is started and reads the server user for AppParams.token to check its _social
 * key. AppHarness.startStandIns runs before every test and stopStandIns after it, so each test
 * starts from a fresh server state.
 */
package com.mivirix.app.account

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import app.oupespower.app.R
import app.oupespower.app.wxapi.WXEntryActivity
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.mivirix.app.AppHarness
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.open
import com.mivirix.app.account.Screens.state
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.verify.LoginFragment
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** WeChat, Facebook and Google sign-in: the SDK is called, its answer logs in through the server. */
@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {
    /**
     * The Robolectric application; its shadow records started activities, which is how the tests
     * see MainActivity or the WeChat app being launched.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { AppHarness.startStandIns() }
    @After fun tearDown() = AppHarness.stopStandIns()

    /** The agreement shows; agreeing logs the provider's user in and opens home. */
    private fun agreeAndHome(socialKey: String) {
        click(R.id.user_clause_agree)
        // peek, not next, so the MainActivity intent stays in the started-activity queue.
        Screens.until { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // The key has the form provider:id, e.g. wechat:wxcode1 or google:g-42, so a wrong
        // provider or id fails here; the !! fails the test if no user holds the current token.
        assertEquals(socialKey, state.userOf(com.mivirix.app.AppParams.token)!!["_social"])
    }

    @Test
    fun weChatCodeFromWXEntryActivityLogsIn() {
        // WeChat installed, signed as the SDK expects it
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        // The signature is read from the SDK's own field at runtime, so the installed package
        // always carries whatever value the SDK holds.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig)) })
        open(LoginFragment())
        click(R.id.login_weixin)
        // nextStartedActivity takes the WeChat launch out of the queue, so later checks see only
        // what the login itself starts.
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity?.component?.packageName)

        // WeChat answers the way its app does: a signed intent to the app's WXEntryActivity
        val content = "weixin://sendresp?appid=x"
        val extras = Bundle().apply {
            // The auth response carries code wxcode1, which later shows up in the social key
            // wechat:wxcode1.
            SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wxcode1"; state = "wechat_login" }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
            putInt("_wxapi_command_type", 1)
            putString("_mmessage_content", content)
            putInt("_mmessage_sdkVersion", 0x27000D00)
            putString("_mmessage_appPackage", "com.tencent.mm")
            // The checksum is computed from the same content, SDK version and package put in the
            // extras above, so the three values must stay in step with it.
            putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x27000D00, "com.tencent.mm"))
        }
        // Building WXEntryActivity with these extras plays WeChat's return to the app; setup runs
        // it through create and resume before the agreement is clicked.
        Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(extras)).setup()
        agreeAndHome("wechat:wxcode1")
    }

    @Test
    fun facebookLoginResultLogsIn() {
        val login = open(LoginFragment())
        click(R.id.login_facebook)
        // Read from the fragment's shadow, because the Facebook request is started for a result
        // from the fragment.
        val asked = shadowOf(login).nextStartedActivityForResult
        assertTrue(asked.intent.component?.className?.startsWith("com.facebook") == true)

        // the request the SDK hands to its login activity
        val request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        // The token's user id fb-77 is what the server must store as facebook:fb-77; the expiry an
        // hour ahead keeps the token valid during the test.
        val token = AccessToken("fbtoken", com.mivirix.app.lib.utils.facebookLogin.FaceBookLoginManager.APP_ID, "fb-77",
            listOf("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(System.currentTimeMillis() + 3600000), null, null)
        val result = LoginClient.Result.createTokenResult(request, token)
        // Delivers RESULT_OK with the token result to the fragment, as if the Facebook activity
        // had finished.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        agreeAndHome("facebook:fb-77")
    }

    @Test
    fun googleSignInResultLogsIn() {
        val login = open(LoginFragment())
        click(R.id.login_google)
        val asked = shadowOf(login).nextStartedActivityForResult
        // contains, not equals, so only the activity's simple name SignInHubActivity is checked.
        assertTrue(asked.intent.component?.className?.contains("SignInHubActivity") == true)

        // expirationTime is in seconds, here an hour from now; id g-42 becomes the social key
        // google:g-42.
        val account = GoogleSignInAccount.zab("""{"id":"g-42","tokenId":"gidtoken","email":"g@example.com","expirationTime":${System.currentTimeMillis() / 1000 + 3600},"obfuscatedIdentifier":"g","grantedScopes":["email"]}""")
        // Hands back the signed-in account with a success status as the sign-in activity's result.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        agreeAndHome("google:g-42")
    }
}
