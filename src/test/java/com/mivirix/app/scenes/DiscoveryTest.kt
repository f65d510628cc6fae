package com.mivirix.app.scenes

import app.oupespower.app.R
import com.mivirix.app.AppHarness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Discovery: the product video channels and list; a video's page likes it on the server; the FAQ tab's community page. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun videoChannelsListAndLike() {
        val video = Home1.state.addVideo("Lamps", "Pairing a lamp")
        Home1.open()
        // The Discover label may not hold the click listener itself, and then its parent is
        // clicked instead.
        Home1.textView("Discover").let { v -> (if (v.hasOnClickListeners()) v else v.parent as android.view.View).performClick() }
        assertTrue("${AppHarness.visibleTexts()}", AppHarness.waitFor { Home1.shows("Lamps") && Home1.shows("Pairing a lamp") })
        Home1.inRow("Pairing a lamp").performClick()
        Home1.next()
        Home1.click(R.id.video_like)
        // The like is stored on the server as the user's uid in the video's _likes array.
        assertTrue(AppHarness.waitFor { Home1.uid in video.getJSONArray("_likes") })
    }

    @Test
    fun faqTabShowsTheCommunityPage() {
        Home1.open()
        Home1.textView("Discover").let { v -> (if (v.hasOnClickListeners()) v else v.parent as android.view.View).performClick() }
        Home1.click(R.id.faq_tab)
        // Walks the view tree depth first and returns the first WebView found under v, or null if
        // there is none.
        fun web(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        val page = Home1.state.config.getString("community_url")
        assertTrue("${AppHarness.visibleTexts()}", AppHarness.waitFor {
            // The loaded URL must be the configured community_url followed by "?", so a query
            // string is appended to it.
            Home1.find<android.view.View>(R.id.webview_con)?.let(::web)?.let { shadowOf(it).lastLoadedUrl }?.startsWith("$page?") == true })
    }
}
