/*
 * Drives the push features under Robolectric, where starting an activity is only recorded, so each
 * hop is taken by hand: a message given to the Firebase service posts a notification, its content
 * intent is launched, and the activity that one asks for is read back with next() and launched in
 * turn, reaching MainActivity and then the jump screen with its message and settings fragments.
 * Other tests give MainActivity key_v1 extras directly and check which panel, web activity or web
 * fragment results. Home.start and Home.stop build and clear Home.state, the server's users,
 * messages and devices, around each test.
 */
package com.mivirix.app.home

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.google.firebase.messaging.RemoteMessage
import com.mivirix.app.AppHarness
import com.mivirix.app.lib.push.PushFirebaseMessagingService
import com.mivirix.app.ui.base.BaseWebViewFragment
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.push.PushMessageFragment
import com.mivirix.app.ui.page.push.PushSettingFragment
import com.mpaas.nebula.adapter.api.MPNebula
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

/** Push: an FCM message's notification opens the app; the push intents; message lists; push settings. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each use reads the application of the test that is running rather than one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Home.start()

    @After
    fun tearDown() = Home.stop()

    /**
     * Pops the oldest start request not yet read, so calls must follow the order in which the code
     * asked for activities.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    /** Starts the activity [intent] names, as Android would. */
    private fun launch(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()

    @Test
    fun notificationOpensTheMessageListsAndTheirSettings() {
        // The two messages differ in the flag: the false one is expected in the list shown first,
        // the true one only after the timerLin tab is chosen.
        Home.state.addMessage(Home.uid, false, "Firmware", "A new firmware is out")
        Home.state.addMessage(Home.uid, true, "Smoke", "Smoke in the kitchen")
        // The gcm.notification keys are what RemoteMessage reads as title and body; key_v1 carries
        // the app's own JSON, here type 4, which the later steps show opening the message lists.
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Smoke")
            putString("gcm.notification.body", "Smoke in the kitchen")
            putString("key_v1", """{"message_id":"1","type":4}""")
        })
        // The service is built and its handler called directly, with no Firebase connection;
        // single() fails unless exactly one notification was posted.
        Robolectric.setupService(PushFirebaseMessagingService::class.java).onMessageReceived(message)
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Smoke", shown.extras.getString(Notification.EXTRA_TITLE))

        // the tap starts the app, which hands the push to the home screen, which opens the message lists
        launch(shadowOf(shown.contentIntent).savedIntent)
        // The activity the tap opened does not show the push itself; it asks for MainActivity,
        // which is launched next with the same chain.
        val main = next()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        launch(main)
        val jump = Home.jump()
        assertTrue(jump.supportFragmentManager.findFragmentById(R.id.fragment_con) is PushMessageFragment)
        // Rows are matched on how their text ends, so whatever is shown before the separator is
        // not checked.
        assertTrue(AppHarness.waitFor { AppHarness.visibleTexts().any { it.endsWith("| A new firmware is out") } })
        Home.click(R.id.timerLin)
        assertTrue(AppHarness.waitFor { AppHarness.visibleTexts().any { it.endsWith("| Smoke in the kitchen") } })

        // the list's settings icon opens the settings; its back arrow closes the list and opens nothing
        Home.click(R.id.head_right_iv)
        // The settings icon has already started a second jump screen, so closing the list here
        // must not end on MainActivity.
        Home.click(R.id.head_back)
        assertTrue(jump.isFinishing)
        assertTrue(Home.jump().supportFragmentManager.findFragmentById(R.id.fragment_con) is PushSettingFragment)

        // settings: warnings off, quiet hours on, quiet hours saved (23:00 to 07:00 by default)
        val push = Home.state.user(Home.uid)!!.getJSONObject("_push")
        assertTrue(AppHarness.waitFor { AppHarness.find<android.view.View>(R.id.warn_status) != null })
        // Each switch is saved to the server asynchronously, so the stored _push value is polled
        // rather than read once.
        Home.click(R.id.warn_status)
        assertTrue(AppHarness.waitFor { push.getIntValue("warn_enable") == 0 })
        Home.click(R.id.disturb_status)
        assertTrue(AppHarness.waitFor { push.getIntValue("push_duration_enable") == 1 })
        // The quiet-hours row opens another jump screen; its save button is pressed without
        // changing the default times.
        Home.click(R.id.disturb)
        Home.jump()
        Home.click(R.id.head_right_text)
        // Times are stored as seconds from midnight: 23 * 3600 = 82800 and 7 * 3600 = 25200.
        assertTrue(AppHarness.waitFor { push.getIntValue("duration_start_second") == 23 * 3600 && push.getIntValue("duration_end_second") == 7 * 3600 })
        assertTrue(AppHarness.waitFor { "23:00~07:00" in AppHarness.visibleTexts() })
    }

    @Test
    fun pushIntentsOpenADevicePanelOrAWebPage() {
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        // Type 1 names a device in its payload; the app is expected to open the panel whose id is
        // mpaas_pid002, for the lamp's product pid002.
        launch(Intent(app, MainActivity::class.java).putExtra("key_v1", """{"message_id":"2","type":1,"payload":{"device_id":"${Home.WIFI}"}}"""))
        assertTrue(AppHarness.waitFor { MPNebula.getStartedApps().lastOrNull() == "mpaas_pid002" })
        launch(Intent(app, MainActivity::class.java).putExtra("key_v1", """{"message_id":"3","type":2,"payload":{"url":"${Home.state.baseUrl}/static/news.html"}}"""))
        // Every recorded start is drained, since the web activity need not be the first one
        // requested.
        assertTrue(AppHarness.waitFor { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className?.endsWith("BaseWebviewActivity") == true } })
    }

    @Test
    fun aMessageWhosePayloadIsAWebPageOpensItOnATap() {
        val url = "${Home.state.baseUrl}/static/news.html"
        // A payload with action 1 and a url as param is what marks the message as a web link.
        Home.state.addMessage(Home.uid, false, "News", "Spring sale").put("payload", JSONObject().fluentPut("action", 1).fluentPut("param", url))
        launch(Intent(app, MainActivity::class.java).putExtra("key_v1", """{"message_id":"4","type":4}"""))
        Home.jump()
        assertTrue(AppHarness.waitFor { AppHarness.visibleTexts().any { it.endsWith("| Spring sale") } })
        // Tapping the first row puts a web fragment in place of the list, in the jump screen read
        // again here.
        AppHarness.find<RecyclerView>(R.id.push_list)!!.getChildAt(0).performClick()
        assertEquals(url, (Home.jump().supportFragmentManager.findFragmentById(R.id.fragment_con) as BaseWebViewFragment).url)
    }
}
