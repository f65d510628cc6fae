/*
 * Exercises the mPaaS container end to end. After the tiny module's init, a test MpaasChannel
 * becomes the current channel and opens a mini-program. It then answers an event the page sends,
 * sends a message to the page and closes it. A second open of the same app id reports only
 * INSTALL_SUCCESS and passes its query as a ready string.
 */
package com.mivirix.tiny

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.service.H5Service
import com.mivirix.tiny.init.TinyInitImpl
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.channel.TinyOpenState
import com.mivirix.tiny.mpaas.view.nav.TinyNavigationBar
import com.mpaas.framework.adapter.api.MPFramework
import com.mpaas.nebula.adapter.api.MPNebula
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The container stand-in opens a mini-program through MpaasChannel and delivers through MpaasJSApiPlugin. */
@RunWith(RobolectricTestRunner::class)
class MpaasStandInTest {

    /**
     * A getter, so it is read again on each use; after close it gives null because no page is on
     * top.
     */
    private val topPage get() = MPFramework.getExternalService<H5Service>(H5Service::class.java.name).topH5Page

    @Test
    fun openDeliverSendAndClose() {
        val app = RuntimeEnvironment.getApplication()
        TinyInitImpl.attachBaseContext(app)
        TinyInitImpl.onCreate(app)
        val received = mutableListOf<H5Event>()
        val channel = object : MpaasChannel() {
            override fun onAcceptMessageFromTiny(event: H5Event, context: H5BridgeContext): JSONObject {
                received += event
                return JSONObject().fluentPut("type", event.param.getString("type"))
            }
        }
        MpaasApi.changeChannel(channel)

        val states = mutableListOf<TinyOpenState>()
        // The parameter map is expected to reach the page as a query string in insertion order,
        // a=1&b=2.
        channel.open("2099010100000001", mapOf("a" to "1", "b" to "2"), "u1") { _, state -> states += state }
        assertEquals(
            listOf(TinyOpenState.REQUEST_UPDATEING, TinyOpenState.DOWLOAD_SUCCESS, TinyOpenState.INSTALLING, TinyOpenState.INSTALL_SUCCESS),
            states
        )
        assertEquals("2099010100000001", MPNebula.getStartedApps().last())
        val page = topPage!!
        assertEquals("a=1&b=2", page.params.getString("query"))
        assertTrue(page.h5TitleBar is TinyNavigationBar)

        val answer = page.sendEvent(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", "2"))
        assertEquals("2", answer!!.getString("type"))
        assertEquals(MpaasChannel.SEND_CMD, received.single().action)
        // An action the channel does not handle is expected to get null rather than the channel's
        // answer.
        assertNull(page.sendEvent("notTaken", JSONObject()))

        channel.sendMessageToTiny("{\"k\":1}")
        val sent = page.bridge.sent.single()
        // A message from the channel reaches the page's bridge under the action getDeviceData,
        // with the JSON string parsed into its data.
        assertEquals("getDeviceData", sent.getString("action"))
        assertEquals(1, sent.getJSONObject("data").getIntValue("k"))

        channel.close()
        assertNull(topPage)

        states.clear()
        channel.open("2099010100000001", "x=1", "u1") { _, state -> states += state }
        assertEquals(listOf(TinyOpenState.INSTALL_SUCCESS), states)
        assertEquals("x=1", topPage!!.params.getString("query"))
    }
}
