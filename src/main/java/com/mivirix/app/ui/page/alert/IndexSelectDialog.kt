/*
 * Shows a selection dialog whose three click handlers each run one constructor callback and then
 * dismiss, so the caller decides what list, room or group selection does. When its view is
 * created, it reads the device list show mode from the shared MainViewModel and labels the
 * show-mode item to match.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.oupespower.app.R
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.common.utils.getResString

@LayoutId(R.layout.dialog_index_select)
class IndexSelectDialog(
    fragment: Fragment,
    private val clickList: () -> Unit,
    private val clickRoom: () -> Unit,
    private val clickGroup: () -> Unit
) :
    BaseDialog(fragment) {

    /**
     * Resolved through MainViewModelStoreOwner rather than the fragment, so it is the same
     * instance other code gets from that owner, and the mode read here follows theirs.
     */
    val mainVm: MainViewModel =
        ViewModelProvider(
            MainViewModelStoreOwner,
            ViewModelProvider.AndroidViewModelFactory.getInstance(
                AppInit.app
            )
        )
            .get(MainViewModel::class.java)

    override fun onCreateShowAnimator(): Animator? {
        return null
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        val itemShowMode = contentView.findViewById<TextView>(R.id.dialog_item_show_mode)
        // If the layout has no such view, the label step is skipped; any mode other than 1,
        // including null, takes the else branch.
        if (itemShowMode != null) {
            // Show mode 1 is the list layout
            when (mainVm.deviceListShowMode.value) {
                1 -> {
                    itemShowMode.text = getResString(R.string.index_fragment_list)
                }
                else -> {
                    itemShowMode.text = getResString(R.string.app_text700)
                }
            }
        }
    }

    @OnClick(2131297269)
    fun onClickList() {
        // The callback runs while the dialog is still showing.
        clickList()
        dismiss()
    }

    @OnClick(2131297268)
    fun onClickGroup() {
        clickGroup()
        dismiss()
    }

    @OnClick(2131297270)
    fun onClickRoom() {
        clickRoom()
        dismiss()
    }

}
