/*
 * Declares a dialog with no behavior beyond BaseDialog, using the dialog_premiss layout.
 */
package com.mivirix.app.ui.page.alert

import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.base.BaseFragment

@LayoutId(R.layout.dialog_premiss)
class PremissDialog(fragment: BaseFragment) : BaseDialog(fragment)
