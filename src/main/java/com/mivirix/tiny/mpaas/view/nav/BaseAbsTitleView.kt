/*
 * Adds a public close that fires the base class's page-close event.
 */
package com.mivirix.tiny.mpaas.view.nav

import com.alipay.mobile.nebula.view.AbsTitleView

abstract class BaseAbsTitleView : AbsTitleView() {
    fun close() {
        invokePageCloseEvent()
    }
}
