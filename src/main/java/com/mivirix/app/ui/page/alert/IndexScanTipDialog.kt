/*
 * A deprecated tip dialog that shows how many devices the shared scan list holds. Tapping the
 * count opens the Bluetooth search page with the current list, and the exit view closes the
 * dialog.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.oupespower.app.R
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner

/**
 * 主页扫描提示框
 */
@Deprecated("不要使用")
@LayoutId(R.layout.dialog_index_scan_device_tip)
class IndexScanTipDialog(private val fragment: Fragment) : BaseDialog(fragment) {

    @BindView(R.id.scan_size)
    lateinit var uiSize: TextView

    /**
     * Built through MainViewModelStoreOwner, so this is the same MainViewModel instance that other
     * code using that owner gets, not one tied to this dialog.
     */
    val mainVm = ViewModelProvider(MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(
        AppInit.app)).get(MainViewModel::class.java)

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        mainVm.scanDeviceList.observe(this) {
            // The count is inserted into the string as text, for example "3" for three devices,
            // and it refreshes on each new list value.
            uiSize.text = context.getString(R.string.index_scan_dialog_text1).format("${it.size}")

        }
    }

    override fun onCreateShowAnimator(): Animator? {
        return null
    }

    /**
     * value!! throws if the list was never set before the count is tapped.
     */
    @OnClick(R.id.scan_size)
    fun onClickSize() {
        // 跳转列表页
        SkipUtils.skip(BleDeviceSearchFragment(mainVm.scanDeviceList.value!!))
    }

    @OnClick(R.id.scan_exit)
    fun onClickExit() {
        dismiss()
    }

}
