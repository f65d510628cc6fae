/*
 * Wraps an H5 bridge call as a no-argument callback that passes the stored event, context and
 * result to the channel's onCollectDecibels handler.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event

/**
 * 描述：采集分贝
 */
internal class CollectDecibelsAction(
    private val wifiBleMpaas: WifiBleMpaas,
    private val event: H5Event,
    private val context: H5BridgeContext,
    private val result: JSONObject
): () -> Unit{
    override fun invoke() {
        wifiBleMpaas.bleMpaas.channelImpl.onCollectDecibels(event, context, result)
    }

}
