/*
 * A bottom message dialog with one confirm button, built from its constructor arguments.
 * onViewCreated writes the title, content and button text into the bound views and hides any view
 * whose text is null. A click on the right button closes the dialog with animation and then runs
 * the caller's callback.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView

import app.oupespower.app.R
import com.mivirix.app.lib.utils.setFakeBoldText
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.common.utils.getResString

/**
 * rightText defaults to the confirm string; passing null keeps the button text from the layout.
 */
@LayoutId(R.layout.dialog_message_bottom_one_button) class AlertDialog(
    context: Context?,
    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
    private val dialogTitle: String? = null,
    private val dialogContent: String? = null,
    private val btnClick: (() -> Unit) = {}
) : BaseDialog(context) {
    @field:BindView(R.id.dialog_message_title) lateinit var titleTv: TextView
    @field:BindView(R.id.dialog_message_content) lateinit var contentTv: TextView
    @field:BindView(R.id.temple_left_btn) lateinit var leftBtn: TextView
    @field:BindView(R.id.temple_right_btn) lateinit var rightBtn: RadiusButton

    //内容出现
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        titleTv.setFakeBoldText(true)
        rightBtn.setFakeBoldText(true)
        if (rightText != null) rightBtn.text = rightText
        // A null title or content sets the view to GONE, so the layout closes the gap; an empty
        // string still shows an empty view.
        if (dialogTitle!=null)titleTv.text = dialogTitle else titleTv.visibility = View.GONE
        if (dialogContent!=null)contentTv.text = dialogContent else contentTv.visibility = View.GONE
    }

    @PreventQuickOnClick(R.id.temple_right_btn) fun onClickRight() {
        //点击后自动关闭 想要第一时间关闭则写在监听之前！
        dismiss(isAnim = true)

        // The callback runs after the dismiss request, and the default callback does nothing, so
        // the button then only closes the dialog.
        btnClick?.invoke()
    }

}
