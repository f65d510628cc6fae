/*
 * Two-button confirmation dialog with an optional title and message. Texts, colors and click
 * actions are fixed at construction. onViewCreated copies them into the bound views, hides the
 * title or message when it is null, and keeps a button's layout text and color when its text is
 * null. Each button asks the dialog to close and then runs its action. Sizes passed to the width
 * and height setters are treated as dp.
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
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import razerdp.basepopup.BasePopupWindow

/**
 * By default the buttons read cancel and confirm, the left text is white, the right text is black,
 * and both actions do nothing. Passing null for leftClick makes the left button only close the
 * dialog.
 */
@LayoutId(R.layout.dialog_title_bottom_two_button)
class ComfirmDialog(context: Context?,
                    private val leftText: String? =getResString(R.string.dialog_btn_cancel),
                    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
                    private val dialogTitle: String? = null,
                    private val dialogContent: String? = null,
                    private val leftClick:(()->Unit)?={},
                    private val rightClick:()->Unit={},
                    private val leftColor:Int=getResColor(R.color.cozylife_theme_white_FFFFFF),
                    private val rightColor:Int=getResColor(R.color.cozylife_theme_black_000000)
) : BaseDialog(context){
    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView

    @BindView(R.id.dialog_message_content)
    lateinit var contentTv: TextView

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: RadiusButton

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: RadiusButton
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        titleTv.setFakeBoldText(true)
        leftBtn.setFakeBoldText(true)
        rightBtn.setFakeBoldText(true)
        // The color is applied only together with the text, so a null leftText also leaves
        // leftColor unused.
        leftText?.apply {
            leftBtn.text=leftText
            leftBtn.setTextColor(leftColor)
        }
        rightText?.apply {
            rightBtn.text=rightText
            rightBtn.setTextColor(rightColor)
        }
        // apply returns its non-null receiver, so the run branch is reached only when the title is
        // null; GONE then removes its space from the layout.
        dialogTitle?.apply {
            titleTv.text= dialogTitle
        } ?: kotlin.run {
            titleTv.visibility=View.GONE
        }
        dialogContent?.apply {
            contentTv.text= dialogContent
        }?: kotlin.run {
            contentTv.visibility=View.GONE
        }
    }

    @PreventQuickOnClick(R.id.temple_left_btn)
    fun onClickLeft() {
        // The dialog is asked to close before the action runs, so an action that shows another
        // dialog does so while this one is already closing.
        dismiss(true)
        leftClick?.invoke()
    }

    @PreventQuickOnClick(R.id.temple_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick.invoke()
    }

    // The value goes through ScreenUtils.dip2px before reaching BasePopupWindow, so callers give
    // dp rather than pixels; setHeight converts the same way.
    override fun setWidth(width: Int): BasePopupWindow {

        return super.setWidth(ScreenUtils.dip2px(width.toFloat()))
    }

    override fun setHeight(height: Int): BasePopupWindow {
        return super.setHeight(ScreenUtils.dip2px(height.toFloat()))
    }
}
