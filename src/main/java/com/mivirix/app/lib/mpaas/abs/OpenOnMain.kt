/*
 * Handles one TinyOpenState update on the main thread. A failed download or install either calls
 * open again with one fewer retry or shows an error toast and dismisses the shared loading dialog.
 * An update request replaces that dialog, and a successful install calls enableOpenCallback. After
 * every branch, the dialog's progress is set to maxProgress when isShowLoading is true.
 */
package com.mivirix.app.lib.mpaas.abs

import android.content.Context
import app.oupespower.app.R
import com.alipay.mobile.nebula.view.H5TitleView
import com.hjq.toast.ToastUtils
import com.mivirix.app.ui.page.alert.ProgressDialog
import com.mivirix.tiny.mpaas.channel.TinyOpenState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Mpaas.openOnMain(
    state: TinyOpenState,
    retryOpenCount: Int,
    params: Map<String, String>,
    userId: String,
    customTitleView: H5TitleView?,
    context: Context?,
    isShowLoading: Boolean,
    enableOpenCallback: () -> Unit,
    openProgressCallback: (progress: Int,state: TinyOpenState) -> Unit,
    maxProgress: Int
): Unit =withContext(Dispatchers.Main) {
        when (state) {
            TinyOpenState.INSTALL_FAIL -> {
                // Retry opening while attempts remain, otherwise report the failure
                if (retryOpenCount > 0) {
                    // Each retry passes retryOpenCount - 1. A starting count of 2 allows two more
                    // attempts, and the third failure reaches the toast.
                    open(
                        params, userId, customTitleView,
                        context, isShowLoading, retryOpenCount - 1,
                        enableOpenCallback,
                        openProgressCallback
                    )
                } else {
                    ToastUtils.show(R.string.app_text557)
                    loading?.dismiss()
                }
            }
            // When isShowLoading is true, the last step replaces this 110 with maxProgress.
            TinyOpenState.DOWLOAD_SUCCESS -> { loading?.progress = 110 }
            TinyOpenState.DOWLOAD_FAIL -> {
                // Same retry rule as an install failure, but with a different error message.
                if (retryOpenCount > 0) {
                    open(
                        params, userId, customTitleView,
                        context, isShowLoading, retryOpenCount - 1,
                        enableOpenCallback,
                        openProgressCallback
                    )
                } else {
                    ToastUtils.show(R.string.app_text556)
                    loading?.dismiss()
                }
            }
            TinyOpenState.REQUEST_UPDATEING -> {
                if (isShowLoading) {
                    if (loading?.isShowing == true) {
                        loading?.dismiss()
                    }

                    // Any earlier dialog is dismissed and dropped first. Without a context,
                    // loading stays null and no dialog is shown.
                    loading = null
                    loading = context?.let { ProgressDialog(it) }
                    loading?.showPopupWindow()
                }
            }
            TinyOpenState.INSTALL_SUCCESS -> {
                enableOpenCallback.invoke()
            }
            else -> Unit
        }
        // This also runs after retries and failures. openProgressCallback is only passed on to
        // open and is never called here.
        if (isShowLoading) { loading?.progress = maxProgress }
    }
