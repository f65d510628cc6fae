package com.mivirix.app.ui.page.alert

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.common.utils.getResString

/**
 * Asks for one line of text. The right button closes the dialog and hands the text, as typed, to the
 * confirm callback; the left one closes it and calls [onCancel]. [text] pre-fills the field, [hint] is
 * shown while it is empty. Callers name the title also content, tip or contentArr, and the confirm
 * callback also call, onFinish, onConfirmListener, confrimCall or isPositive.
 */
@LayoutId(R.layout.dialog_edit)
class EditDialog(
    fragment: Fragment?,
    private val leftText: String? = getResString(R.string.dialog_btn_cancel),
    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
    title: String? = null,
    private val onCancel: (() -> Unit)? = null,
    private val onConfirm: ((String) -> Unit)? = null,
    private val hint: String? = null,
    private val text: String? = null,
    content: String? = null, tip: String? = null, contentArr: String? = null,
    call: ((String) -> Unit)? = null, onFinish: ((String) -> Unit)? = null, onConfirmListener: ((String) -> Unit)? = null,
    confrimCall: ((String) -> Unit)? = null, isPositive: ((String) -> Unit)? = null
) : BaseDialog(fragment) {

    private val titleText = title ?: content ?: tip ?: contentArr
    private val confirm = onConfirm ?: call ?: onFinish ?: onConfirmListener ?: confrimCall ?: isPositive

    @BindView(R.id.edit_dialog_title)
    lateinit var titleTv: TextView

    @BindView(R.id.edit_dialog_input)
    lateinit var input: EditText

    @BindView(R.id.edit_dialog_left)
    lateinit var leftBtn: TextView

    @BindView(R.id.edit_dialog_right)
    lateinit var rightBtn: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        leftText?.let { leftBtn.text = it }
        rightText?.let { rightBtn.text = it }
        titleText?.let { titleTv.text = it } ?: run { titleTv.visibility = View.GONE }
        hint?.let { input.hint = it }
        text?.let {
            input.setText(it)
            input.setSelection(it.length)
        }
    }

    @PreventQuickOnClick(R.id.edit_dialog_left)
    fun onClickLeft() {
        dismiss(true)
        onCancel?.invoke()
    }

    @PreventQuickOnClick(R.id.edit_dialog_right)
    fun onClickRight() {
        val value = input.text.toString()
        dismiss(true)
        confirm?.invoke(value)
    }
}

/** The same dialog under the name the Mivirix screens use. */
typealias EditDialogMivirix = EditDialog
