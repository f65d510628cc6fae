/*
 * Base for the app's popups on BasePopupWindow. Every show overload first inflates the annotated
 * layout if no content is set yet, so inflation happens after the subclass's fields are
 * initialized. It drives its own LifecycleRegistry from the popup callbacks, so rxLifeScope and
 * the Repository built on it follow the popup. Outside touches are funnelled into a two-argument
 * hook. A nested loading popup can be shown over it and is hidden on dismiss.
 */
package com.mivirix.app.ui.base

import android.app.Dialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.anno.ViewBinder
import com.mivirix.app.ui.page.alert.LoadingDialog
import com.mivirix.common.utils.getResString
import razerdp.basepopup.BasePopupWindow

/**
 * Popup whose content is the @LayoutId layout. The content is set when the popup is first shown
 * (after the subclass is fully constructed); the annotations are bound before the subclass's
 * onViewCreated body runs. It is a LifecycleOwner: created on construction, resumed while
 * showing, destroyed with its host.
 */
open class BaseDialog : BasePopupWindow, LifecycleOwner {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, width: Int, height: Int) : super(context, width, height)
    constructor(fragment: Fragment?) : super(fragment)
    constructor(fragment: Fragment?, width: Int, height: Int) : super(fragment, width, height)
    constructor(dialog: Dialog) : super(dialog)
    constructor(dialog: Dialog, width: Int, height: Int) : super(dialog, width, height)

    /**
     * Reaches CREATED during construction. The state guards in the callbacks below rely on this.
     */
    private val lifecycleRegistry = LifecycleRegistry(this).apply { handleLifecycleEvent(Lifecycle.Event.ON_CREATE) }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    private val _repository by lazy { Repository(rxLifeScope) }
    val repository: Repository @JvmName("repositoryValue") get() = _repository
    fun getRepository(): Repository = _repository

    private var loadingDialog: LoadingDialog? = null
    private var outSideTouchPressed = false

    fun getAnnotationLayoutId(): Int? = ViewBinder.layoutId(this)

    private fun initContent() {
        // The null check makes later shows reuse the first content view instead of inflating it
        // again.
        if (contentView == null) getAnnotationLayoutId()?.let { setContentView(it) }
    }

    override fun showPopupWindow() {
        initContent()
        super.showPopupWindow()
    }

    override fun showPopupWindow(anchorView: View?) {
        initContent()
        super.showPopupWindow(anchorView)
    }

    override fun showPopupWindow(x: Int, y: Int) {
        initContent()
        super.showPopupWindow(x, y)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Binding runs after super, so subclasses must call super before touching their @BindView
        // fields.
        ViewBinder.bind(this, BaseDialog::class.java) { contentView.findViewById(it) }
    }

    override fun onShowing() {
        super.onShowing()
        // Handling ON_RESUME from CREATED also passes through STARTED, so each show moves the
        // registry to RESUMED.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED))
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onDismiss() {
        super.onDismiss()
        hideLoadingDialog()
        // ON_STOP from RESUMED drops the registry to CREATED (through ON_PAUSE), so the popup can
        // be shown and resumed again. The guard skips this when the popup was never shown.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED))
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroy() {
        // Destroy is sent before super so observers end first. Once DESTROYED, the guard turns any
        // further call into a no-op.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED))
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun dismiss(isAnim: Boolean) {
        super.dismiss(isAnim)
    }

    /** Outside-touch hook in the two-argument form the dialogs override. */
    open fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean): Boolean =
        super.onOutSideTouch(event, touchInMask, outSideTouchPressed)

    /**
     * Stores the pressed flag from the three-argument callback, so the default two-argument hook
     * can pass it back to the base class.
     */
    override fun onOutSideTouch(event: MotionEvent?, touchInBackground: Boolean, isPressed: Boolean): Boolean {
        outSideTouchPressed = isPressed
        return onOutSideTouch(event, touchInBackground)
    }

    /** Property forms of setBackPressEnable / setOutSideDismiss. */
    var backPressEnable: Boolean = true
        /**
         * Kept in a field because the setter only pushes the value to the popup. outSideDismiss,
         * by contrast, reads the popup's own flag.
         */
        @JvmName("backPressEnableValue") get
        @JvmName("backPressEnableValue") set(value) {
            field = value
            setBackPressEnable(value)
        }
    var outSideDismiss: Boolean
        @JvmName("outSideDismissValue") get() = isAllowDismissWhenTouchOutside
        @JvmName("outSideDismissValue") set(value) {
            setOutSideDismiss(value)
        }

    fun showLoadingDialog() {
        hideLoadingDialog()
        // Any earlier loading popup is closed first, so at most one is tracked. This one has no
        // back-press callback.
        loadingDialog = LoadingDialog(context, getResString(R.string.app_text1025), null).also { it.showPopupWindow() }
    }

    fun hideLoadingDialog() {
        // isShowing is checked so an already closed popup is not dismissed again; the reference is
        // cleared either way.
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
        loadingDialog = null
    }
}
