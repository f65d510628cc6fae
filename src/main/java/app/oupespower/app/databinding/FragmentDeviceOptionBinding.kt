/*
 * Holds the device-option screen's views, each found by id in the given root when the binding is
 * built, plus a nullable slot for a MainViewModel. Every view sits in a non-null property, so a
 * root that lacks one of these ids makes construction fail at once rather than at first use.
 */
package app.oupespower.app.databinding

import android.view.View
import android.widget.ImageView
import androidx.databinding.ViewDataBinding
import androidx.viewpager2.widget.ViewPager2
import app.oupespower.app.R
import com.google.android.material.tabs.TabLayout
import com.mivirix.app.ui.page.main.MainViewModel

/** Binding of layout fragment_device_option (root tag "layout/fragment_device_option_0"). */
class FragmentDeviceOptionBinding(root: View) : ViewDataBinding(root) {
    val indexVp2: ViewPager2 = root.findViewById(R.id.index_vp2)
    val indexTab: TabLayout = root.findViewById(R.id.index_tab)
    val indexChangeList: View = root.findViewById(R.id.index_change_list)
    val indexSun: ImageView = root.findViewById(R.id.index_sun)
    val indexSetNet: View = root.findViewById(R.id.index_set_net)
    val indexScanCon: View = root.findViewById(R.id.index_scan_con)
    var vm: MainViewModel? = null
}
