/*
 * A callable that does nothing, for places that require a () -> Unit action.
 */
package com.mivirix.app.ui.page.verify

object WxLoginEmptyAction : () -> Unit {
    override fun invoke() {
        /*空白处理*/
    }
}
