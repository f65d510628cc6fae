/*
 * Looks up the main screen's views once, from the inflated root, and keeps them as typed
 * properties next to a view model slot that the screen fills in itself.
 */
package app.oupespower.app.databinding

import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import app.oupespower.app.R
import com.mivirix.app.ui.cview.ViewPagerPlus
import com.mivirix.app.ui.page.main.MainViewModel

/** Binding of layout activity_main (root tag "layout/activity_main_0"). */
class ActivityMainBinding(root: View) : ViewDataBinding(root) {
    val mainStatusbarView: View = root.findViewById(R.id.main_statusbar_view)
    val mainNav: ViewGroup = root.findViewById(R.id.main_nav)
    val mainVp2: ViewPagerPlus = root.findViewById(R.id.main_vp2)
    /**
     * Starts null until the owner assigns it.
     */
    var vm: MainViewModel? = null
}
