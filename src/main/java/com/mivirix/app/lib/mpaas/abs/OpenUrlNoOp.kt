/*
 * A reassignable no-argument callback that does nothing, for use as a default.
 */
package com.mivirix.app.lib.mpaas.abs

var OpenUrlNoOp:()->Unit = object: ()->Unit {
    override fun invoke() = Unit
}
