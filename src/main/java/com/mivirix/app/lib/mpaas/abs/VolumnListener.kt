/*
 * A reassignable default listener that takes a Double event and ignores it.
 */
package com.mivirix.app.lib.mpaas.abs

var defaultVolumnListener: (event: Double) -> Unit = { event: Double ->

}
