/*
 * Shows a loading dialog with a title that cannot be dismissed by touching outside it. Each
 * constructor pairs one BaseDialog host form (dialog, context or fragment, with or without size)
 * with a title and an optional back callback. The title is applied when the view is created, and
 * setTitleValue later updates the text only while showing.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.common.utils.getResString

@LayoutId(R.layout.dialog_loading)
class LoadingDialog : BaseDialog {

    constructor(
        dialog: Dialog,
        width: Int,
        height: Int,
        title: String,
        backCallback: (() -> Unit)?
    ) : super(dialog, width, height) {
        this.backCallback = backCallback
        this.title = title
    }


    constructor(dialog: Dialog, title: String, backCallback: (() -> Unit)?) : super(dialog) {
        this.backCallback = backCallback
        this.title = title
    }

    constructor(
        context: Context,
        width: Int,
        height: Int,
        title: String,
        backCallback: (() -> Unit)?
    ) : super(context, width, height) {
        this.backCallback = backCallback
        this.title = title
    }

    constructor(context: Context, title: String, backCallback: (() -> Unit)?) : super(context) {
        this.backCallback = backCallback
        this.title = title
    }

    constructor(
        fragment: Fragment,
        width: Int,
        height: Int,
        title: String,
        backCallback: (() -> Unit)?,
    ) : super(fragment, width, height) {
        this.backCallback = backCallback
        this.title = title
    }

    constructor(fragment: Fragment, title: String, backCallback: (() -> Unit)?) : super(fragment) {
        this.backCallback = backCallback
        this.title = title
    }

    /**
     * 标题
     */
    @BindView(R.id.loading_title)
    lateinit var uiLoadingTitle: TextView

    /**
     * Property initializers run before constructor bodies, and all six constructors assign title,
     * so this default is always replaced.
     */
    private var title = getResString(R.string.app_text1025)

    /**
     * 返回按钮回调
     */
    var backCallback: (() -> Unit)? = null

    override fun onCreateShowAnimator(): Animator? {
        return null
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        setOutSideDismiss(false)
        uiLoadingTitle.text = title
    }

    /**
     * The callback runs before the base handling and has no effect on the returned result.
     */
    override fun onBackPressed(): Boolean {
        backCallback?.invoke()
        return super.onBackPressed()
    }

    /**
     * 提示内容
     */
    fun setTitleValue(value: String) {
        // A value passed while the dialog is not showing is dropped rather than kept in title, so
        // a later show still displays the constructor title.
        if (this.isShowing) {
            uiLoadingTitle.text = value
        }
    }

}
