/*
 * Lets the user add a room by typing a name or tapping one of a fixed set of preset labels that
 * copy their text into the name field. On confirm the name is checked locally first, and only a
 * name that passes is sent as an add request in a lifecycle-bound coroutine with a loading dialog
 * around it. Cancel closes the host activity without sending anything.
 */
package com.mivirix.app.ui.page.room

import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.kongzue.stacklabelview.StackLabel
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.verifyRoomName
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.common.utils.getResString

@LayoutId(R.layout.fragment_room_add)
class RoomAddFragment : BaseVmFragment() {

    companion object {
        /**
         * Built once, when the companion is first used, so the labels keep the text resolved at
         * that moment.
         */
        private val roomTags = arrayOf(
            getResString(R.string.room_setting_fragment_the_sitting_room),
            getResString(R.string.room_setting_fragment_the_master_bedroom),
            getResString(R.string.room_setting_fragment_second_lie),
            getResString(R.string.room_setting_fragment_the_restaurant),
            getResString(R.string.room_setting_fragment_the_kitchen),
            getResString(R.string.room_setting_fragment_porch),

            getResString(R.string.room_setting_fragment_the_study),
            getResString(R.string.room_setting_fragment_balcony),
            getResString(R.string.room_setting_fragment_kinderzimmer),
            getResString(R.string.room_setting_fragment_cloakroom),
            getResString(R.string.room_setting_fragment_bedroom)
        )
    }

    @BindView(R.id.room_setting_name)
    lateinit var uiRoomName: EditText

    @BindView(R.id.room_add_tags)
    lateinit var uiTags: StackLabel

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.room_add_fragment_add_room), null)

        // Labels appear in array order, and a tap copies only the label's text into the name
        // field, replacing anything typed there.
        roomTags.forEach(uiTags::addLabel)
        uiTags.setOnLabelClickListener { _ , _, text ->
            uiRoomName.setText(text)
        }
    }

    @OnClick(R.id.btn_confirm)
    fun onClickConfirm() {
        val name = uiRoomName.text.toString()
        // A null result means the name is valid; any other value is the message toasted by the
        // else branch.
        val errorOrNull = verifyRoomName(name)

        when (errorOrNull) {
            null -> rxLifeScope.launch(
                {
                    // Finishing and refreshing happen only after the add request succeeds. On
                    // failure onError shows a toast and leaves the page open with its text, and onFinally
                    // still hides the dialog.
                    repository.toAddRoom(name).await()

                    activity?.finish()
                    // The empty callback means nothing here waits on the refreshed list.
                    mainVM.updateRoomList {}
                },
                // request errors are shown to the user
                onError = {
                    ToastUtils.show(it.message ?: it.toString())
                },
                onStart = {
                    showLoadingDialog()
                },
                onFinally = {
                    hideLoadingDialog()
                }
            )
            else -> ToastUtils.show(errorOrNull)
        }
    }

    @OnClick(R.id.btn_cancel)
    fun onClickCancel() {
        // Leaves without sending a request, so no room is added.
        activity?.finish()
    }
}
