/*
 * A two-button confirmation dialog with text colours chosen by the caller. Each button closes the
 * dialog and then runs its callback, and both callbacks do nothing by default.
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
import com.mivirix.common.utils.getResColor

@LayoutId(R.layout.dialog_config_back_tip)
class ConfigNetBackTipDialog(
    context: Context?,
    private val leftClick: () -> Unit = {},
    private val rightClick: () -> Unit = {},
    private val leftColor: Int = R.color.cozylife_theme_white_FFFFFF.getResColor(),
    private val rightColor: Int = R.color.cozylife_theme_black_000000.getResColor(),
) : BaseDialog(context) {

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    // These colours go to setTextColor, so leftColor and rightColor must be resolved colour
    // values, not resource ids.
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        leftBtn.setTextColor(leftColor)
        rightBtn.setTextColor(rightColor)
    }

    @PreventQuickOnClick(R.id.temple_left_btn)
    fun onClickLeft() {
        // The dialog is dismissed before the callback runs, so a callback that opens another
        // dialog does so after this one has closed.
        dismiss(true)
        leftClick?.invoke()
    }


    @PreventQuickOnClick(R.id.temple_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick?.invoke()
    }


}
