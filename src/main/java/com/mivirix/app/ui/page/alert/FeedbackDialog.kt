/*
 * A two-button feedback dialog that fills its message and both button labels from string resources
 * when its view is created. Either tap closes the dialog and then runs the matching callback,
 * which does nothing by default.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView

import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseDialog

@LayoutId(R.layout.dialog_feedback)
class FeedbackDialog(
    context: Context?,
    private val leftClick: () -> Unit = {},
    private val rightClick: () -> Unit = {},
) :
    BaseDialog(context) {

    @BindView(R.id.dialog_message_content)
    lateinit var uitext: TextView

    @BindView(R.id.feedback_left_btn)
    lateinit var uiliftText: TextView

    @BindView(R.id.feedback_right_btn)
    lateinit var uiRightText: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The labels are set in code, so any text the layout gives these three views is replaced.
        uitext.text = context.getString(R.string.app_text1031)
        uiliftText.text = context.getString(R.string.app_text1032)
        uiRightText.text = context.getString(R.string.app_text1033)
    }


    @PreventQuickOnClick(R.id.feedback_left_btn)
    fun onClickLeft() {
        dismiss(true)
        // This follows the same order as the right button: close first, then invoke the callback.
        leftClick?.invoke()

    }

    @PreventQuickOnClick(R.id.feedback_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick?.invoke()
    }
}
