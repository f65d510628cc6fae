/*
 * Reacts to each TinyOpenState reported while opening through Mpaas, switching to the main
 * dispatcher because it shows, updates and dismisses a ProgressDialog and shows toasts. The dialog
 * is kept in the receiver's loading field, which is shared across calls. An update request
 * replaces it with a new dialog, and download and install results move it forward or close it.
 * After any state, its progress is set to maxProgress when isShowLoading is true. Download or
 * install failures call open again with retryOpenCount lowered by one, and show a failure toast
 * once the count is zero. A successful install calls enableOpenCallback and then fallbackTask.
 */
package com.mivirix.app.lib.mpaas.abs

import android.content.Context
import app.oupespower.app.R
import com.alipay.mobile.nebula.view.H5TitleView
import com.hjq.toast.ToastUtils
import com.mivirix.app.ui.page.alert.ProgressDialog
import com.mivirix.common.utils.tryCatch
import com.mivirix.tiny.mpaas.channel.TinyOpenState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Mpaas.openWithState(
    state: TinyOpenState,
    retryOpenCount: Int,
    mpaasUrl: String,
    queryParams: String,
    userId: String,
    customTitleView: H5TitleView? = null,
    context: Context,
    isShowLoading: Boolean,
    enableOpenCallback: () -> Unit,
    openProgressCallback: (Int, TinyOpenState) -> Unit,
    maxProgress: Int,
    fallbackTask: () -> Unit = {}
) {

    withContext(Dispatchers.Main) {
        when (state) {
            TinyOpenState.REQUEST_UPDATEING -> {
                // 请求更新中
                if (isShowLoading) {
                    // A dialog that is still showing is dismissed before the reference is
                    // replaced, so it is not left on screen without a reference.
                    if (loading != null && loading!!.isShowing()) {
                        loading!!.dismiss()
                    }
                    loading = null
                    loading = ProgressDialog(context, false)
                    loading!!.showPopupWindow()
                }
            }
            // 下载成功
            TinyOpenState.DOWLOAD_SUCCESS -> {
                if (loading != null) {
                    // When isShowLoading is true, the step after the when overwrites this value
                    // with maxProgress.
                    loading!!.progress = 110
                }
            }
            // 下载失败
            TinyOpenState.DOWLOAD_FAIL -> {
                // The count drops by one on each retry, so a starting count of 2 allows two more
                // open calls before the count reaches 0 and the toast is shown.
                if (retryOpenCount > 0) {
                    open(
                        mpaasUrl,
                        queryParams,
                        userId,
                        customTitleView,
                        context,
                        isShowLoading,
                        retryOpenCount - 1,
                        enableOpenCallback,
                        openProgressCallback
                    )
                } else {
                    ToastUtils.show(R.string.app_text556)

                    if (loading != null) {
                        loading!!.dismiss()
                    }
                }
            }
            // 安装成功
            TinyOpenState.INSTALL_SUCCESS -> {
                enableOpenCallback()
                tryCatch {
                    fallbackTask()
                }
            }
            // 安装失败
            TinyOpenState.INSTALL_FAIL -> {
                if (retryOpenCount > 0) {
                    open(
                        mpaasUrl,
                        queryParams,
                        userId,
                        customTitleView,
                        context,
                        isShowLoading,
                        retryOpenCount - 1,
                        enableOpenCallback,
                        openProgressCallback
                    )
                } else {
                    ToastUtils.show(R.string.app_text557)

                    if (loading != null) {
                        loading!!.dismiss()
                    }
                }

            }
            else -> {}
        }

        // This runs after every state, including those that fall into the empty else branch.
        if (isShowLoading) {
            if (loading != null) {
                loading!!.progress = maxProgress
            }
        }
    }
}
