/*
 * Draws its rows from the shared indexListRooms LiveData, so every updateRoomList call redraws
 * them, including the one made after a delete. onLazyLoad sets the header, starts observing, then
 * asks for a fresh list.
 */
package com.mivirix.app.ui.page.room

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import rxhttp.wrapper.exception.ParseException

/**
 * Room management: the user's rooms with their device counts. A tap opens the room's settings, a
 * long press offers to delete it, and the header button adds a room.
 */
@LayoutId(R.layout.fragment_room_list)
class RoomListFragment : BaseVmFragment() {

    @BindView(R.id.room_list_con)
    lateinit var uiRoomCon: ViewGroup

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.room_list_title), getString(R.string.room_add_fragment_add_room), {
            skipToFragment(RoomAddFragment())
        })
        // LiveData delivers the current value on observe, so rooms already loaded appear before
        // the new request returns.
        getMainVM().indexListRooms.observe(this) { showRooms(it) }
        getMainVM().updateRoomList {}
    }

    private fun showRooms(rooms: List<RoomPo>?) {
        uiRoomCon.removeAllViews()
        // A null list leaves the container empty.
        rooms?.forEach { room ->
            val item = LayoutInflater.from(context).inflate(R.layout.item_room_list, uiRoomCon, false)
            item.findViewById<TextView>(R.id.room_list_name).text = room.name
            item.findViewById<TextView>(R.id.room_list_count).text =
                getString(R.string.room_list_devices, room.deviceIds.size + room.deviceGroupList.size)
            item.setOnClickListener { skipToFragment(RoomSettingFragment(room)) }
            item.setOnLongClickListener {
                deleteRoom(room)
                true
            }
            uiRoomCon.addView(item)
        }
    }

    private fun deleteRoom(room: RoomPo) {
        ComfirmDialog(context, dialogContent = getString(R.string.room_list_delete, room.name), rightClick = {
            rxLifeScope.launch({
                repository.toDeleteRoom(room.roomId).await()
                // Refreshing the shared list redraws these rows through the observer.
                getMainVM().updateRoomList {}
            }, {
                // A ParseException's message is shown as it is; other errors fall back to toString
                // when they have no message.
                if (it is ParseException) ToastUtils.show(it.message) else ToastUtils.show(it.message ?: it.toString())
            }, {
                // onStart shows the loading dialog, and onFinally hides it whether the delete
                // succeeded or failed.
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }).showPopupWindow()
    }
}
