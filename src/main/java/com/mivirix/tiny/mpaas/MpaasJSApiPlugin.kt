package com.mivirix.tiny.mpaas

import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5CoreNode
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.alipay.mobile.h5container.api.H5SimplePlugin
import com.mivirix.tiny.mpaas.channel.MpaasChannel

internal class MpaasJSApiPlugin : H5SimplePlugin() {
    override fun onPrepare(filter: H5EventFilter) {
        super.onPrepare(filter)
        channel?.onPrepare(filter)
        for (action in tinyActions) {
            filter.addAction(action)
        }
    }

    override fun handleEvent(event: H5Event, context: H5BridgeContext): Boolean {
        when (event.action) {
            MpaasChannel.SEND_CMD,
            MpaasChannel.SET_COLOR,
            MpaasChannel.SEND_BLE,
            MpaasChannel.SEND_TOWEB -> {
                context.sendBridgeResult(channel?.onAcceptMessageFromTiny(event, context))
                return true
            }
        }
        return false
    }

    override fun onInitialize(coreNode: H5CoreNode?) {
        super.onInitialize(coreNode)
        channel?.onInitialize(coreNode)
    }

    override fun interceptEvent(event: H5Event?, context: H5BridgeContext?): Boolean {
        return channel?.interceptEvent(event, context) ?: super.interceptEvent(event, context)
    }

    override fun onRelease() {
        super.onRelease()
        channel?.onRelease()
    }

    companion object {
        var tinyActions = arrayOf(
            MpaasChannel.SEND_CMD,
            MpaasChannel.SET_COLOR,
            MpaasChannel.SEND_BLE,
            MpaasChannel.SEND_TOWEB
        )

        @JvmStatic
        var channel: MpaasChannel? = null
    }
}
