package com.mivirix.app.ui.base

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.anno.ViewBinder
import com.mivirix.app.ui.page.alert.LoadingDialog
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResString
import com.permissionx.guolindev.PermissionX
import kotlinx.coroutines.CoroutineScope

/**
 * onCreateView inflates @LayoutId; onViewCreated binds the annotations; onLazyLoad() runs once per
 * view, at its first onResume, followed by onFirstBundleParams when setBundleParams was called.
 */
open class BaseFragment : Fragment(), FragmentBackHandler {

    var instanceState: Bundle? = null
        @JvmName("instanceStateValue") get
        private set

    fun getInstanceState(): Bundle? = instanceState

    private val _repository by lazy { Repository(rxLifeScope) }
    val repository: Repository @JvmName("repositoryValue") get() = _repository
    fun getRepository(): Repository = _repository

    /** Coroutine scope of the current view; ends with it. */
    val viewScope: CoroutineScope @JvmName("viewScopeValue") get() = viewLifecycleOwner.lifecycleScope
    fun getViewScope(): CoroutineScope = viewScope

    /** True once onLazyLoad has run for the current view. */
    var mIsFirstLoaded = false
        private set
    private var bundleParams: Bundle? = null
    private var loadingDialog: LoadingDialog? = null
    private val loadingHandler = Handler(Looper.getMainLooper())
    private val loadingTimeout = Runnable { hideLoadingDialog() }

    fun getAnnotationLayoutId(): Int? = ViewBinder.layoutId(this)

    /** Whether this fragment logs its lifecycle. */
    open fun isOpenLog(): Boolean = false

    private fun log(msg: String) {
        if (isOpenLog()) Lg.d("${javaClass.simpleName} $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instanceState = savedInstanceState
        log("onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return getAnnotationLayoutId()?.let { inflater.inflate(it, container, false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewBinder.bind(this, BaseFragment::class.java) { view.findViewById(it) }
        log("onViewCreated")
    }

    override fun onResume() {
        super.onResume()
        log("onResume")
        if (!mIsFirstLoaded && view != null) {
            mIsFirstLoaded = true
            onLazyLoad()
            bundleParams?.let { bundleParams = null; onFirstBundleParams(it) }
        }
    }

    override fun onDestroyView() {
        hideLoadingDialog()
        mIsFirstLoaded = false
        super.onDestroyView()
        log("onDestroyView")
    }

    /** Runs once per view, when the fragment first shows. */
    open fun onLazyLoad() {}

    /** Parameters handed to the fragment before it shows; they reach onFirstBundleParams once. */
    fun setBundleParams(bundle: Bundle) {
        bundleParams = bundle
        if (mIsFirstLoaded) {
            bundleParams = null
            onFirstBundleParams(bundle)
        }
    }

    open fun onFirstBundleParams(bundle: Bundle) {}

    /** Back pressed while the page is loading also closes the page when true. */
    open fun loadingPressedBackIsTogetherDismiss(): Boolean = false

    /**
     * Shows the loading dialog; [timeout] ms later (0 = never) it hides itself. With [backEnable] a
     * back press closes it and calls [cancel].
     */
    fun showLoadingDialog(
        timeout: Long = 15 * 1000L,
        msg: String? = null,
        backEnable: Boolean = true,
        cancel: (() -> Unit)? = null
    ) {
        if (!isAdded) return
        hideLoadingDialog()
        val dialog = LoadingDialog(this, msg ?: getResString(R.string.app_text1025)) {
            if (backEnable) {
                cancel?.invoke()
                if (loadingPressedBackIsTogetherDismiss()) activity?.finish()
            }
        }
        dialog.setBackPressEnable(backEnable)
        loadingDialog = dialog
        dialog.showPopupWindow()
        if (timeout > 0) loadingHandler.postDelayed(loadingTimeout, timeout)
    }

    fun hideLoadingDialog() {
        loadingHandler.removeCallbacks(loadingTimeout)
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
        loadingDialog = null
    }

    fun checkSelfPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(
        permission: Array<String>,
        granted: ((List<String>) -> Unit)? = null,
        denied: ((List<String>) -> Unit)? = null
    ) {
        PermissionX.init(this).permissions(*permission).request { allGranted, grantedList, deniedList ->
            if (allGranted) granted?.invoke(grantedList) else denied?.invoke(deniedList)
        }
    }

    /** Child fragments get the back press first; true means handled. */
    override fun onBackPressed(): Boolean = BackHandlerHelper.handleBackPress(this)
}
