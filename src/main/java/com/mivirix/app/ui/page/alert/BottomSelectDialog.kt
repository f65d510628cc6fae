/*
 * Bottom sheet with off and on buttons. It reports the choice to the callback given at
 * construction as false or true, then closes itself. It is created from a fragment rather than a
 * context, and its show and dismiss animations slide it up from and back down to the bottom edge.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.view.View
import androidx.fragment.app.Fragment
import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_bootom_select)
class BottomSelectDialog(fragment: Fragment?,private val callback:(Boolean)->Unit) : BaseDialog(fragment) {

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
    }

    @OnClick(R.id.buttonOff)
    fun onClickOff(){
        // The callback is invoked before dismiss is requested, so the choice is delivered even
        // while the closing animation runs.
        callback(false)
        dismiss()
    }


    @OnClick(R.id.buttonOn)
    fun onClickOn(){
        callback(true)
        dismiss()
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
}
