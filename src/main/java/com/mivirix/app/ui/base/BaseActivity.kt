/*
 * Base for the app's activities. onCreate stores the saved state, sets the layout and binds
 * annotated views, then calls three overridable hooks in a fixed order. Each activity gets a
 * lazily built Repository tied to its rxLifeScope. Permission requests go through PermissionX with
 * one callback per outcome, and back presses are offered to fragments before the default handling.
 */
package com.mivirix.app.ui.base

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.rxLifeScope
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.anno.ViewBinder
import com.permissionx.guolindev.PermissionX

/**
 * onCreate: initLayout() (content view from @LayoutId), annotation binding, then initUI(),
 * initObverse(), initData(); the views exist when super.onCreate returns.
 */
open class BaseActivity : AppCompatActivity() {

    var instanceState: Bundle? = null
        /**
         * The JvmName keeps the generated getter from clashing with the explicit
         * getInstanceState() below.
         */
        @JvmName("instanceStateValue") get
        private set

    fun getInstanceState(): Bundle? = instanceState

    /**
     * Built on first use, so an activity that never touches the repository never creates one.
     */
    private val _repository by lazy { Repository(rxLifeScope) }
    val repository: Repository @JvmName("repositoryValue") get() = _repository
    fun getRepository(): Repository = _repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instanceState = savedInstanceState
        initLayout()
        ViewBinder.bind(this, BaseActivity::class.java) { findViewById<View>(it) }
        initUI()
        initObverse()
        initData()
    }

    fun getAnnotationLayoutId(): Int? = ViewBinder.layoutId(this)

    open fun initLayout() {
        getAnnotationLayoutId()?.let { setContentView(it) }
    }

    open fun initUI() {}

    open fun initObverse() {}

    open fun initData() {}

    fun requestPermission(
        permission: Array<String>,
        granted: ((List<String>) -> Unit)? = null,
        denied: ((List<String>) -> Unit)? = null
    ) {
        // Only one callback runs. granted gets the granted list when every permission was granted;
        // otherwise denied gets only the denied ones.
        PermissionX.init(this).permissions(*permission).request { allGranted, grantedList, deniedList ->
            if (allGranted) granted?.invoke(grantedList) else denied?.invoke(deniedList)
        }
    }

    override fun onBackPressed() {
        // Fragments implementing FragmentBackHandler get the press first.
        if (!BackHandlerHelper.handleBackPress(this)) super.onBackPressed()
    }
}
