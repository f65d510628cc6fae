/*
 * Gives the index screen typed access to its views: the constructor looks each one up by id in the
 * inflated root and stores it, so the lookups run once, and a missing view fails at construction,
 * not when first touched. vm starts null and is left for the owner to assign.
 */
package app.oupespower.app.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import app.oupespower.app.R
import com.mivirix.app.ui.cview.ViewPagerPlus
import com.mivirix.app.ui.page.main.MainViewModel
import com.scwang.smart.refresh.header.TwoLevelHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/** Binding of layout fragment_index (root tag "layout/fragment_index_0"). */
class FragmentIndexBinding(root: View) : ViewDataBinding(root) {
    val indexAddDevice: View = root.findViewById(R.id.index_add_device)
    val indexOpenTwoRefresh: View = root.findViewById(R.id.index_open_two_refresh)
    val twoHeader: TwoLevelHeader = root.findViewById(R.id.two_header)
    val smartRefresh: SmartRefreshLayout = root.findViewById(R.id.smart_refresh)
    val twoHeaderCon: ViewGroup = root.findViewById(R.id.two_header_con)
    val mainVp: ViewPagerPlus = root.findViewById(R.id.main_vp)
    /**
     * The three tabs are plain TextViews; nothing in this binding links them to mainVp.
     */
    val deviceTab: TextView = root.findViewById(R.id.device_tab)
    val sceneTab: TextView = root.findViewById(R.id.scene_tab)
    val autoTab: TextView = root.findViewById(R.id.auto_tab)
    val indexScanCon: View = root.findViewById(R.id.index_scan_con)
    val scanExit: View = root.findViewById(R.id.scan_exit)
    var vm: MainViewModel? = null
}
