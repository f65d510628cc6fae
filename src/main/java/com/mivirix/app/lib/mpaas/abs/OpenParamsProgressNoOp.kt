/*
 * A reassignable callback that takes a progress value and a TinyOpenState and does nothing, for
 * use as a default.
 */
package com.mivirix.app.lib.mpaas.abs

import com.mivirix.tiny.mpaas.channel.TinyOpenState

var OpenParamsProgressNoOp: (progress: Int, state: TinyOpenState)->Unit = object: (Int, TinyOpenState)->Unit {
    override fun invoke(progress: Int, state: TinyOpenState) = Unit
}
