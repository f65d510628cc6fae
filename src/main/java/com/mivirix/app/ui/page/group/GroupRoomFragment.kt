/*
 * Lists the rooms from the shared view model's indexListRooms as rows with checkboxes and lets the
 * user pick one for the given device. currentCb tracks the single checked row, and its tag carries
 * that row's RoomPo. Saving sends the chosen room id to the repository. After the call returns, it
 * sets the device's roomId and closes the activity.
 */
package com.mivirix.app.ui.page.group

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.abs.Device

@LayoutId(R.layout.fragment_group_room)
class GroupRoomFragment(private val device: Device) : BaseVmFragment() {

    @BindView(R.id.room_con)
    lateinit var uiRoomCon: ViewGroup;
    /**
     * Holds the one checked row. It stays null when the device's room matches no row and the user
     * has not tapped any.
     */
    var currentCb: CheckBoxImage? = null


    override fun onLazyLoad() {
        super.onLazyLoad()

        setHeadCommonTvHeadEvent(
            getResString(R.string.app_text501),
            getResString(R.string.room_setting_fragment_save),
            {
                rxLifeScope.launch({
                    // Saving without a selected row only shows a toast and makes no request.
                    if (currentCb == null) {
                        ToastUtils.show(getString(R.string.app_text503))
                        return@launch;
                    }
                    // The tag was set to the row's RoomPo in addViewToList.
                    val roomDb = currentCb?.tag as RoomPo;
                    val roomId = roomDb.roomId;

                    repository.toChangeGroupRoom(
                        device.deviceId!!, roomId.toString()
                    ).await()

                    ToastUtils.show(
                        getString(R.string.app_text504)
                    )
                    // Runs only after await returns. If the request throws, roomId is left
                    // unchanged and the activity stays open.
                    device.roomId = roomId;
                    activity?.finish()
                }, onStart = {
                    showLoadingDialog()
                }, onFinally = {
                    hideLoadingDialog()
                })
            },
        )
        view?.findViewById<TextView>(R.id.head_right_text)
            ?.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))

        // The room list is read once here. A null value adds no rows.
        val listData = mainVM.indexListRooms.value

        listData?.let {
            addViewToList(it)
        }


    }

    //添加列表项
    private fun addViewToList(roomPos: List<RoomPo>) {
        roomPos.forEach {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_group_room_list, uiRoomCon, false)

            view.findViewById<TextView>(R.id.room_name).text = it.name;

            val cb = view.findViewById<CheckBoxImage>(R.id.room_cb)
            cb.tag = it;

            // Both ids are compared via toString. The matching row starts checked and becomes
            // currentCb.
            if (device.roomId.toString() == it.roomId.toString()) {
                cb.setCheckedStatus(true)
                currentCb = cb;
            }

            cb.setOnClickListenerHandChangeCheckStatus {
                // Unchecks the previous row before switching, so only one row stays checked. A tap
                // on the whole row at 95 does the same.
                currentCb?.setCheckedStatus(false, true);
                currentCb = cb;
                currentCb?.setCheckedStatus(true, true);


            }
            view.setOnClickListener {
                currentCb?.setCheckedStatus(false, true);
                currentCb = cb;
                currentCb?.setCheckedStatus(true, true);
            }


            uiRoomCon.addView(view)
        }
    }

}
