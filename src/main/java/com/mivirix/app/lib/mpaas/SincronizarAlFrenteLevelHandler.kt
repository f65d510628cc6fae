/*
 * While isSendApplet is set, keeps a rolling list of at most two scaled decibel values and sends
 * the whole list as key 95 to the tiny channel under getDeviceMusicData.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import kotlin.jvm.internal.Ref

internal class SincronizarAlFrenteLevelHandler(
    private val wifiBleMpaas: WifiBleMpaas,
    // shared reference so the caller may replace the list
    private val list: Ref.ObjectRef<MutableList<Int>>,
    private val channelImpl: WifiBleMpaas.MpaasChannelImpl
) : (Int) -> Unit{

    override fun invoke(decibels: Int) {
        if (!wifiBleMpaas.isSendApplet) {
            return
        }

        if (list.element.size > 1) {
            list.element.removeAt(0)
        }

        // For example, 70 dB gives (70 - 30) * 3.6 - 40 = 104. Negative values become 1, and
        // values above 255 are skipped, but the list is still sent.
        var value = ((decibels - 30) * 3.6).toInt() - 40
        if (value < 0) value =
            1
        if (value <= 255) {
            list.element.add(value)
        }

        val msgBody = JSONObject()
        val msg = JSONObject()
        val data = JSONObject()
        data["95"] =
            list.element
        msg["data"] = data
        msgBody["msg"] = msg
        channelImpl.sendMessageToTiny(
            msgBody,
            "getDeviceMusicData"
        )
    }
}
