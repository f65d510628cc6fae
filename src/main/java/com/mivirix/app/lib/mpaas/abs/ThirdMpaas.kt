/*
 * Base class for Mpaas types built on a ThirdDevice. Its inner channel overrides onUpdateFirmWare
 * with an empty body, so that bridge event writes nothing to result and makes no call on context.
 */
package com.mivirix.app.lib.mpaas.abs

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.net.device.impl.third.ThirdDevice

abstract class ThirdMpaas(thirdDevice: ThirdDevice) : Mpaas(thirdDevice) {

    /**
     * 第三方mpaas通道
     */
    open inner class ThirdMpaasChannel : MpaasChannelBaseImpl() {
        /**
         * Mpaas不需要固件更新
         *
         * 固件更新交给第三方
         */
        override fun onUpdateFirmWare(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

    }

}
