/*
 * Drives two Robolectric activities through their lifecycle and checks that AppFrontStatusManager
 * keeps them as a stack and that ActivityUtils sees the newest one as top. It also checks that
 * front and background changes reach a listener. The listener is added before any activity starts,
 * so the expected events true, false, true are the first activity coming to the front, the last
 * activity stopping, and its restart.
 */
package com.mivirix.common

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.state.manage.front.AppFrontStatusManager
import com.mivirix.common.utils.ActivityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFrontStatusManagerTest {

    @Test
    fun tracksActivityStackAndFrontState() {
        val app = RuntimeEnvironment.getApplication()
        CommonInitImpl.onCreate(app)
        AppFrontStatusManager.init()
        val events = mutableListOf<Boolean>()
        AppFrontStatusManager.addListener(null) { events.add(it) }

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get(), ActivityUtils.getTopActivity())
        assertEquals(2, AppFrontStatusManager.activityStack.size)

        // The test expects second only to be marked finishing here, so it runs second's pause,
        // stop and destroy itself before first counts as top again.
        ActivityUtils.finishToLastActivity(true)
        assertTrue(second.get().isFinishing)
        second.pause().stop().destroy()
        assertSame(first.get(), ActivityUtils.getTopActivity())
        assertTrue(AppFrontStatusManager.isFront)

        first.pause().stop()
        assertFalse(AppFrontStatusManager.isFront)
        first.start()
        assertEquals(listOf(true, false, true), events)
    }
}
