/*
 * Bottom sheet for choosing how automation conditions combine. The or option reports code "0" with
 * its label, the and option reports "1" with its label, and either choice then closes the sheet.
 * It slides in from the bottom and slides back out. The touch overrides track where a gesture
 * began, so a tap outside the content dismisses the sheet, but a gesture that starts on the
 * content does not.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResString
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_auto_select_condition)
class AutoSelectConditionDialog(context: Context,private val clickListener:(String,String) -> Unit) : BaseDialog(context){

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

    }

    /**
     * True while the current gesture began outside the content. An outside DOWN sets it, and a
     * DOWN that reaches the content through onInterceptTouchEvent clears it.
     */
    private var isClickOutDown=false
    override fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:${event?.action} $touchInMask")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown=true
            }
            MotionEvent.ACTION_MOVE -> {
            }
            // Dismissing only when the DOWN was also outside means a gesture started on the
            // content and released over the mask does not close the sheet.
            MotionEvent.ACTION_UP -> {
                //记录上一次是否屏幕外DOWN
                if (isClickOutDown){
                    dismiss()
                }
            }
        }

        return super.onOutSideTouch(event, touchInMask)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:${event?.action}")

        return super.onTouchEvent(event)
    }

    /**
     * Only DOWN is inspected here; it marks the gesture as begun inside the content before the
     * outside handler sees any later UP.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:${event?.action}")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown=false
            }
        }
        return super.onInterceptTouchEvent(event)
    }




    override fun onCreateShowAnimator(): Animator {
        return AnimationHelper.asAnimator()
            .withTranslation(TranslationConfig.FROM_BOTTOM)
            .toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator()
            .withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }

    @OnClick(R.id.tv_or)
    fun onClickOr(){
        // The first argument is the code the caller keeps, "0" for or; the second is the text to
        // display for that choice.
        clickListener("0",getResString(R.string.app_text2028))
        dismiss()
    }

    @OnClick(R.id.tv_and)
    fun onClickAnd(){
        clickListener("1",getResString(R.string.app_text2032))
        dismiss()
    }

    @OnClick(R.id.tv_cancel)
    fun onClickCancel(){
        dismiss()
    }
}
