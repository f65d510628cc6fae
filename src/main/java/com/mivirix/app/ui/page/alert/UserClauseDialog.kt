/*
 * Shows a consent dialog whose message holds two tappable titles, one for the terms and one for
 * privacy, each opening a web page fragment through SkipUtils with its URL taken from
 * AppParams.agreement. onViewCreated fills the clause template with both titles, finds where each
 * title sits in the result, and attaches a ClickableSpan drawn white with no underline. The agree
 * and disagree buttons run the matching constructor callback and then dismiss the dialog. The
 * disagree callback defaults to doing nothing.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import app.oupespower.app.R
import com.mivirix.app.AppParams
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.base.BaseWebViewFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString

/**
 * 用户同意协议弹窗
 */
@LayoutId(R.layout.dialog_user_clause_power)
class UserClauseDialog(
    context: Context,
    private val agreeCallback: () -> Unit,
    private val disagreeCallback: () -> Unit = {}
) : BaseDialog(context) {
    val userText = getResString(R.string.app_text4027)
    val privateText = getResString(R.string.app_text4028)

    @BindView(R.id.agree_to_the_agreement)
    lateinit var uiClauseTv: TextView

    override fun onCreateShowAnimator(): Animator? {
        return null
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        val userText = getResString(R.string.app_text4027)

        val privateText = getResString(R.string.app_text4028)

        // The app_clause template takes two format arguments, filled in order: the terms title
        // first, then the privacy title.
        val text = String.format(
            getResString(R.string.app_clause),
            userText, privateText
        )
        val clickableSpan = SpannableString(text)

        val termClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // A null termUrl is passed on as an empty string, and the title text is also used
                // as the page title.
                SkipUtils.skip(BaseWebViewFragment(AppParams.agreement.termUrl ?: "", userText))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = getResColor(R.color.cozylife_theme_white_FFFFFF)
                ds.isUnderlineText = false
            }
        }

        val privacyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                SkipUtils.skip(BaseWebViewFragment(AppParams.agreement.privacyUrl ?: "", privateText))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = getResColor(R.color.cozylife_theme_white_FFFFFF)
                ds.isUnderlineText = false
            }
        }

        // indexOf returns the first match, so if the template text also contains the title
        // earlier, the span lands there. The formatted text must contain the title, because a -1
        // start index is rejected by setSpan.
        val termStartIndex = text.indexOf(userText)
        clickableSpan.setSpan(
            termClick,
            termStartIndex,
            termStartIndex + userText.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        val privateStartIndex = text.indexOf(privateText)
        clickableSpan.setSpan(
            privacyClick,
            privateStartIndex,
            privateStartIndex + privateText.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        uiClauseTv.text = clickableSpan
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod. Without this
        // line the titles would still look styled but would not respond to taps.
        uiClauseTv.movementMethod = LinkMovementMethod.getInstance()
    }


    @OnClick(2131298377)
    fun onClickAgree() {
        // The callback runs before dismiss, so the caller sees the choice while the dialog is
        // still attached.
        agreeCallback.invoke()
        dismiss()
    }

    @OnClick(2131298378)
    fun onClickDisAgree() {
        disagreeCallback.invoke()
        dismiss()
    }

    @OnClick(R.id.agree_to_the_agreement)
    fun onClickagree_to_the_agreement() {

    }

    @OnClick(R.id.privacy_policy)
    fun onClickprivacy_policy() {

    }

    @OnClick(R.id.product_terms_of_use)
    fun onClickproduct_terms_of_use() {

    }
}
