/*
 * Drives the panel of a device group. The group's last set properties are stored in the repository
 * under the group id. A set request merges the panel's data into that store, saves it, sends the
 * msg to each member, then answers the panel from the store. A state request answers from the
 * store without asking any member. Timer requests go to the cloud inside rxLifeScope, and the
 * subclasses only fix the group device type.
 */
package com.mivirix.app.lib.mpaas.group

import androidx.lifecycle.rxLifeScope
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.lib.mpaas.cnav.GroupTinyNavigationBar
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.ui.page.group.GroupSettingFragment
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.device.impl.WifiLinkAction
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * Panel of a device group: a command goes to every member (BLE ones over BLE, Wi-Fi ones over the
 * LAN and the relay); the group's last set state is kept and is what the panel reads back.
 */
abstract class GroupMpaas(device: GroupDevice) : Mpaas(device) {

    override val channelImpl: MpaasChannel by lazy { GroupChannelImpl() }

    open inner class GroupChannelImpl : MpaasChannelBaseImpl() {

        private val groupId get() = device.deviceId ?: ""

        /** The kept state as a device answer ({attr, data}) to [cmd]. */
        private fun replyState(cmd: Int) {
            // attr lists the stored keys that parse as integers, while data keeps them all. For
            // example, keys "1", "20" and "x" give attr [1, 20].
            val data = repository.getGroupDeviceProperty(groupId)
            val msg = JSONObject().fluentPut("attr", data.keys.mapNotNull { it.toIntOrNull() }).fluentPut("data", data)
            // If the device builds no panel parameters for this cmd, the panel gets nothing.
            device.getToTinyParams(cmd, msg.toJSONString())?.let { sendMessageToTiny(it) }
        }

        override fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) = replyState(2)

        override fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // A request without msg changes nothing and gets no answer.
            val msg = event.param.getJSONObject("msg") ?: return
            val state = repository.getGroupDeviceProperty(groupId)
            // New keys replace stored ones and the rest keep their last value. For example, stored
            // {1:true, 2:50} merged with data {2:80} becomes {1:true, 2:80}.
            msg.getJSONObject("data")?.let { state.putAll(it) }
            // The state is saved before any member is sent to, so replyState below reads the
            // merged values.
            repository.setGroupDeviceProperty(groupId, state)
            val body = msg.toJSONString()
            (device as GroupDevice).groupDevices.forEach { member ->
                when {
                    // A WifiBleDevice in BLE mode fails this test and is handled only by the next
                    // branch, if it matches. Members that match neither branch are skipped.
                    member is WifiLinkAction && !(member is WifiBleDevice && member.currentMode == DeviceNetType.BLE) ->
                        member.sendBothWays(3, body)
                    // BLE members get the whole msg text, wrapped by the member's own cmd-3 and
                    // packet builders into a BleLockMessage.
                    member is SingleBleDevice ->
                        NetApi.bleSender.sendMessage(BleLockMessage(member.reqCmdToBlePkg(member.getBleToDeviceSetDevicePropertyCmd3(body)), member.bleDevice))
                }
            }
            // The answer comes from the stored state, not from any member's reply.
            replyState(3)
        }

        /** 85: the group's timer, kept in the cloud. */
        override fun onGroupControlRegularUpdate(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // A timer given as a string is sent unchanged and any other value is turned into JSON
            // text; with no timer, no request is made.
            val timer = event.param.getJSONObject("msg")?.get("timer") ?: return
            // The cloud call is awaited, but its result is not passed to the panel.
            rxLifeScope.launch({ repository.toGroupTiming(groupId, if (timer is String) timer else JSON.toJSONString(timer)).await() })
        }

        /** 86: the group's timer as the cloud has it. */
        override fun onGroupControlTimingQuery(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            rxLifeScope.launch({
                val info = repository.getGroupDeviceInfo(groupId).await()
                // The cloud's timer text is parsed back into JSON for the 86 entry, and a null
                // timer puts null there.
                sendMessageToTiny(JSONObject().fluentPut("msg", JSONObject().fluentPut("data",
                    JSONObject().fluentPut("86", info.timer?.let { JSON.parse(it) }))))
            })
        }

        /**
         * The firmware request does nothing for a group.
         */
        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {}

        /**
         * The navigation bar's action opens the settings page for this group.
         */
        override fun getCustomTitleNav(): BaseAbsTitleView = GroupTinyNavigationBar(AppInit.context, device) {
            SkipUtils.skip(GroupSettingFragment(device))
        }
    }
}
