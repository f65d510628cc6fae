/*
 * Shows a progress dialog whose percentage climbs on its own and closes itself at 100. When the
 * view is created, a coroutine raises `progress` by one every 100 ms until 95, then pins it at 97,
 * so only an outside write of 100 or more finishes it. The `progress` setter refreshes the label
 * and ring while the dialog is showing. An optional timer can also close the dialog, and `dismiss`
 * cancels the shared `job` so both coroutines stop.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R

import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.cview.CircleLoadingView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * `timeout` is in milliseconds, and 0 or less means no timer; the default text provider turns 42
 * into "42%".
 */
@LayoutId(R.layout.dialog_progress)
class ProgressDialog(
    context: Context,
    val backPressedEnable: Boolean = false,
    private val progressTextProvider: (Int) -> String = { "$it%" },
    val timeout: Int = 0
) : BaseDialog(context) {

    @BindView(R.id.progress_cv)
    lateinit var uiLoading: CircleLoadingView

    @BindView(R.id.progress_tv)
    lateinit var uiLoadingTitle: TextView
    // Holds the coroutine started in `onViewCreated`; the timer runs inside it as a child, so
    // cancelling it stops both.
    var job: Job? = null
    var progress: Int = 0
        set(value) {
            if (isShowing()) {
                uiLoadingTitle.text = progressTextProvider(value)
                uiLoading.setCurrentProgress(value)
                if (value >= 100) {
                    dismiss()
                    job?.cancel()
                }
            }
            // Any value above the stored one is kept. The clamping branches run only when the
            // value is not larger, so writing 30 after 60 leaves 60.
            if (value > field) {
                field = value
            } else if (value > 100) {
                field = 100
            } else if (value < 0) {
                field = 0
            }
        }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        job = rxLifeScope.launch {
            // With `timeout` 5000, the dialog closes after about 5 s, when the loop has reached
            // roughly 50.
            if (timeout > 0) async(Dispatchers.IO) {
                delay(timeout.toLong())
                withContext(Dispatchers.Main) {
                    dismiss()
                }
            }
            withContext(Dispatchers.IO) {
                // Advance the simulated progress every 100 ms, holding at 97 once 95 is reached
                while (true) {
                    withContext(Dispatchers.Main) {
                        when {
                            progress >= 100 -> {
                                dismiss()
                                job?.cancel()
                            }
                            // Once the value is 97, writing 97 again leaves it unchanged, so the
                            // loop keeps waiting here.
                            progress >= 95 -> {
                                if (!backPressedEnable) {
                                    setBackPressEnable(true)
                                    setOutSideDismiss(false)
                                }
                                progress = 97
                            }
                            else -> {
                                progress += 1
                            }
                        }
                    }
                    delay(100)
                }
            }

        }
        // This runs right after the launch, before any tick, so the initial back and outside-touch
        // behaviour follows `backPressedEnable`.
        setBackPressEnable(backPressedEnable)
        setOutSideDismiss(backPressedEnable)
    }

    override fun dismiss() {
        // Cancelling here also stops the timer and the tick loop at their next `delay`.
        super.dismiss()
        job?.cancel()
    }
}
