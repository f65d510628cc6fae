/*
 * Asks a fragment manager's fragments, newest first, whether any of them consumes a back press,
 * and otherwise pops that manager's back stack. The result says whether the press was handled. The
 * activity overload uses the support manager and the fragment overload uses the child manager.
 */
package com.mivirix.app.ui.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

object BackHandlerHelper {
    fun handleBackPress(fragmentActivity: FragmentActivity) = handleBackPress(fragmentActivity.supportFragmentManager)

    fun handleBackPress(fragment: Fragment) = handleBackPress(fragment.childFragmentManager)

    /**
     * 该方法会处理成功后会传递给对应Fragment的回调
     *
     * @param fragmentManager
     */
    fun handleBackPress(fragmentManager: FragmentManager): Boolean {
        val fragments = fragmentManager.fragments

        var i = fragments.size - 1
        while (i >= 0) {
            if (isFragmentBackHandled(fragments[i])) return true
            i--
        }

        // This is reached only when no fragment consumed the press, so an empty back stack returns
        // false.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return true
        }

        return false
    }

    /**
     * 该方法会处理成功后会传递给对应Fragment的回调
     *
     * @param fragment
     */
    fun isFragmentBackHandled(fragment: Fragment?): Boolean {
        return fragment?.run {
            // Because of short-circuiting, onBackPressed runs only on a visible, resumed
            // FragmentBackHandler.
            isVisible && lifecycle.currentState == Lifecycle.State.RESUMED && this is FragmentBackHandler && onBackPressed()
        } ?: false
    }


}
