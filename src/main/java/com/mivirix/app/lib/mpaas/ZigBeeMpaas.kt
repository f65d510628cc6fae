/*
 * Runs a ZigBee device through WifiBleMpaas, lazily creating a channel subclass that adds nothing
 * to the parent channel's behavior.
 */
package com.mivirix.app.lib.mpaas

import com.mivirix.net.device.impl.ZigBeeDevice
import com.mivirix.tiny.mpaas.channel.MpaasChannel

class ZigBeeMpaas(
    device: ZigBeeDevice
) : WifiBleMpaas(device) {

    override val channelImpl: MpaasChannel by lazy { MpaasChannelImpl() }

    private inner class MpaasChannelImpl : WifiBleMpaas.MpaasChannelImpl() {
    }
}
