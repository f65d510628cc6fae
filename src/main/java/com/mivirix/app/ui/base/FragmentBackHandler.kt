/*
 * Contract for fragments that take part in back-press handling.
 */
package com.mivirix.app.ui.base

interface FragmentBackHandler {

  fun onBackPressed(): Boolean
}
