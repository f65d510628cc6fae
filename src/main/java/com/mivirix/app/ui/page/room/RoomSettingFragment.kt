/*
 * Lets the user rename one room and move the user's own, non-shared devices and groups into or out
 * of it, then saves the difference to the server. onLazyLoad restores the room, wires the header
 * save button and splits all devices into two lists: in the room and not in it. updateList
 * rebuilds both containers from those lists. Tapping an item's left icon moves it to the other
 * list, and nothing is persisted until save. onClickSave compares the lists against roomPo, sends
 * the added and removed ids, updates local device roomIds and finishes the activity.
 */
package com.mivirix.app.ui.page.room

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.deviceType
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.verifyRoomName
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_room_setting)
class RoomSettingFragment() : BaseVmFragment() {

    @BindView(R.id.room_setting_name)
    lateinit var uiRoomName: TextView

    @BindView(R.id.room_setting_list_noexsit)
    lateinit var uiNoExsitList: ViewGroup

    @BindView(R.id.room_setting_list_exsit)
    lateinit var uiExsitList: ViewGroup

    @BindView(R.id.room_setting_noexist_text)
    lateinit var uiNoExistText: TextView

    /**
     * Set by the secondary constructor or restored from saved state in onLazyLoad; reading it
     * before either has run throws because it is lateinit.
     */
    private lateinit var roomPo: RoomPo

    //房间存在的设备
    var existRoomDevices = mutableListOf<Device>()

    //房间未存在的设备
    var noexistRoomDevices = mutableListOf<Device>()

    /**
     * Used for fresh creation; when the system recreates the fragment it calls the no-arg
     * constructor, and roomPo must come from the saved bundle.
     */
    constructor(roomPo: RoomPo) : this() {
        this.roomPo = roomPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON so onLazyLoad can rebuild the object after recreation.
        outState.putString("roomPo", roomPo.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Saved state, when present, takes precedence over any roomPo passed to the constructor.
        instanceState?.let {
            roomPo =
                JSONObject.parseObject(it.getString("roomPo")).toJavaObject(RoomPo::class.java)
        }
        //初始化标题栏
        setHeadCommonTvHeadEvent(
            getString(R.string.room_setting_fragment_title),
            getString(R.string.app_text181)
        )
        // The header's right text acts as the save button.
        view?.findViewById<TextView>(R.id.head_right_text)?.let {
            it.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))
            it.setOnClickListener {
                this.onClickSave()
            }
        }

        //绑定界面和数据
        uiRoomName.text = roomPo.name

        //绑定房间列表数据
        mainVM.indexListRooms.observe(this) {
            // Swaps in the latest copy of this room by roomId, so a later save diffs against
            // current server membership; the two device lists are not recomputed, only redrawn
            // with fresh room-name tips.
            it.firstOrNull { item ->
                item.roomId == roomPo.roomId
            }?.let {
                roomPo = it
            }
            updateList()
        }
        //绑定设备列表数据
        val allDevices = DeviceManage.getAllDevice()
        // A device counts as in the room if its id appears in either deviceIds or deviceGroupList;
        // shared devices are left out of both lists.
        existRoomDevices =
            allDevices.filter {
                !it.isShareDevice
                        && (roomPo.deviceIds.contains(it.deviceId) || roomPo.deviceGroupList.contains(
                    it.deviceId
                ))
            }.toMutableList()
        noexistRoomDevices = allDevices.filter {
            !it.isShareDevice
                    && !roomPo.deviceIds.contains(it.deviceId) && !roomPo.deviceGroupList.contains(
                it.deviceId
            )
        }.toMutableList()

        //更新界面
        updateList()
    }


    private fun onClickSave() {
        rxLifeScope.launch({
            val roomName = uiRoomName.text.toString()
            // Only COMMON devices go into the device ids and only group types into the group ids;
            // a device of any other type in the list is sent in neither.
            val existRoomDeviceIds = existRoomDevices
                .filter {
                    it.deviceType == DeviceType.COMMON
                }
                .map { it.deviceId!! }
            val existGroupIds = existRoomDevices
                .filter {
                    DeviceType.isGroupType(it.deviceType)
                }
                .map { it.deviceId!! }


            // Example: roomPo.deviceIds [a, b] and selected common devices [b, c] give addIds [c]
            // and removeIds [a].
            val addIds = existRoomDeviceIds.filter { !(roomPo.deviceIds.contains(it)) }.toTypedArray()
            val removeIds =
                roomPo.deviceIds.filter { !(existRoomDeviceIds.contains(it)) }.toTypedArray()
            val addGroupIds = existGroupIds.filter { !(roomPo.deviceGroupList.contains(it)) }.toTypedArray()
            val removeGroupIds =
                roomPo.deviceGroupList.filter { !(existGroupIds.contains(it)) }.toTypedArray()
            // await suspends until the request finishes; a failure skips the rest of this block
            // and goes to the error callback.
            repository.toFixRoomDevice(
                roomPo.roomId.toString(),
                roomName,
                addIds,
                removeIds,
                addGroupIds,
                removeGroupIds
            ).await()
            // Refreshes the shared room list so the observer above and other observers see the new
            // membership.
            mainVM.updateRoomList { }
            ToastUtils.show(getResString(R.string.user_info_fragment_text7))

            //本地更新 deviceRoomId
            for (did in addIds) {
                DeviceManage.findDeviceById(did)?.roomId = roomPo.roomId
            }
            for (did in removeIds) {
                DeviceManage.findDeviceById(did)?.roomId = null
            }
            for (did in addGroupIds) {
                DeviceManage.findDeviceById(did)?.roomId = roomPo.roomId
            }
            for (did in removeGroupIds) {
                DeviceManage.findDeviceById(did)?.roomId = null
            }

            activity?.finish()
        }, {
            // Only ParseException shows its message; other failures end silently, apart from the
            // loading dialog being hidden.
            if (it is ParseException) {
                ToastUtils.show(it.message)
            }
        }, {
            // Start and end callbacks bracket the request with the loading dialog.
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }


    /**
     * Rebuilds both containers from scratch on every change, inflating one row per device.
     */
    private fun updateList() {
        uiNoExsitList.removeAllViews()
        uiExsitList.removeAllViews()
        // The label is shown only while the in-room list has at least one entry.
        if (existRoomDevices.isEmpty()) {
            uiNoExistText.visibility = View.GONE
        } else {
            uiNoExistText.visibility = View.VISIBLE
        }
        existRoomDevices.forEach {
            addDeviceToExistList(it)
        }
        noexistRoomDevices.forEach {
            addDeviceToNoExistList(it)
        }


    }

    //将设备放入到存在列表
    private fun addDeviceToExistList(device: Device) {
        val deviceItem =
            LayoutInflater.from(context)
                .inflate(
                    R.layout.item_setting_device_list,
                    this.uiExsitList,
                    false
                )

        //icon设置
        deviceItem.findViewById<View>(R.id.item_room_setting_device_left).setOnClickListener {
            // Moves the device back to the candidates; the change stays local until save.
            noexistRoomDevices.add(device)
            existRoomDevices.remove(device)
            updateList()
        }
        deviceItem.findViewById<ImageView>(R.id.item_room_setting_device_left)
            .let {
                GlideApp.with(it).load(R.mipmap.app_reduce).into(it)
            }

        //tip设置
        deviceItem.findViewById<TextView>(R.id.item_room_setting__device_tip).let {
            // Shows a red warning naming the other room when the device's cached roomId points to
            // a room other than this one; if the room list is not loaded or no room matches, ret
            // is false and the tip is hidden.
            val ret = mainVM.indexListRooms.value?.let { rooms ->
                if (device.roomId != null
                    && device.roomId != roomPo.roomId
                ) {
                    rooms.firstOrNull { room -> room.roomId == device.roomId }
                        ?.let { it1 ->
                            it.visibility = View.VISIBLE
                            it.text = it.context.getString(R.string.app_text184)
                                .format(it1.name)
                            // A fixed opaque red is used here, unlike the themed color in the
                            // other list.
                            it.setTextColor(Color.parseColor("#ffff0000"))
                            true
                        } ?: false
                } else {
                    false
                }
            } ?: false
            if (!ret) {
                it.visibility = View.GONE
            }
        }

        //图标设置
        deviceItem.findViewById<ImageView>(R.id.item_room_setting__device_image).let {
            GlideApp.with(it).load(device.deviceModelIcon).into(it)
        }

        //名称设置
        deviceItem.findViewById<TextView>(R.id.item_room_setting__device_name).text =
            device.deviceName

        uiExsitList.addView(deviceItem)
    }

    private fun addDeviceToNoExistList(device: Device) {
        val deviceItem =
            LayoutInflater.from(context)
                .inflate(
                    R.layout.item_setting_device_list,
                    this.uiNoExsitList,
                    false
                )
        //icon设置
        deviceItem.findViewById<View>(R.id.item_room_setting_device_left)
            .setOnClickListener {
                // Moves the device into this room's list; it is sent as an addition only if it was
                // not already in roomPo.
                existRoomDevices.add(device)
                noexistRoomDevices.remove(device)
                updateList()
            }
        deviceItem.findViewById<ImageView>(R.id.item_room_setting_device_left)
            .let {
                GlideApp.with(it).load(R.mipmap.app_room_setting_add_device).into(it)
            }

        //tip设置
        deviceItem.findViewById<TextView>(R.id.item_room_setting__device_tip).let {
            // For candidates, shows in grey the name of the room the device currently belongs to,
            // if any.
            val ret = mainVM.indexListRooms.value?.let { rooms ->
                val room = rooms.firstOrNull {
                    device.roomId != null &&
                            it.roomId == device.roomId
                }
                if (room != null) {
                    it.visibility = View.VISIBLE
                    it.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                    it.text = room.name
                    true
                } else {
                    false
                }
            } ?: false
            if (!ret) {
                it.visibility = View.GONE
            }
        }

        //图标设置
        deviceItem.findViewById<ImageView>(R.id.item_room_setting__device_image).let {
            GlideApp.with(it).load(device.deviceModelIcon).into(it)
        }

        //名称设置
        deviceItem.findViewById<TextView>(R.id.item_room_setting__device_name).text =
            device.deviceName
        uiNoExsitList.addView(deviceItem)
    }

    /**
     * Binds this method to the edit button's click, with the annotation guarding against rapid
     * repeated taps.
     */
    @PreventQuickOnClick(R.id.room_setting_btn_edit)
    fun onClickRoomEdit() {
        val confirm = getResString(R.string.dialog_btn_comfirm)
        val cancel = getResString(R.string.dialog_btn_cancel)
        val title = getResString(R.string.title_bottom_edit_dialog_text1)
        val dialog = EditDialog(
            this@RoomSettingFragment, cancel, confirm, title, {},
            {
                // verifyRoomName returns null for an acceptable name, otherwise a message to show;
                // the trimmed name only updates the label and is sent when the user saves.
                val msg = verifyRoomName(it)
                if (msg == null) {
                    uiRoomName.text = it.trim()
                } else {
                    ToastUtils.show(msg)
                }
            }
        )
        dialog.showPopupWindow()
    }
}
