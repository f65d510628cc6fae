/*
 * Shows device models as a strip of name tabs next to a ViewPager2 with one ProductListFragment
 * page per model. On lazy load it sets the header title, shows any models DeviceModelManage
 * already holds, then fetches all models, stores them and rebuilds. Tapping a tab writes its index
 * to currentTab, whose observer highlights that tab and moves the pager there. Swiping is turned
 * off, so the tabs are the only way to change page.
 */
package com.mivirix.app.ui.page.device

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.oupespower.app.R
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.common.utils.getResColor

@LayoutId(R.layout.fragment_product)
class ProductFragment : BaseVmFragment() {


    @BindView(R.id.product_names_tab)
    lateinit var uiProductNamesTab: LinearLayout

    @BindView(R.id.product_pages_vp2)
    lateinit var uiProductPagesVp2: ViewPager2


    /**
     * Caches pages by position, so createFragment returns the same fragment for a position until
     * updateUI clears the map.
     */
    private val listFragments: MutableMap<Int, BaseFragment> = mutableMapOf()
    private val modelData = arrayListOf<DeviceModelV2Po>()

    /**
     * Index of the selected tab. The observer set in updateUI keeps the tab colours and the pager
     * page in step with it.
     */
    private val currentTab = MutableLiveData<Int>()

    override fun loadingPressedBackIsTogetherDismiss(): Boolean {
        return true
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        setHeadCommonTvHeadEvent(
            getString(
                R.string.product_fragment_title
            ),
            null
        )
        if (DeviceModelManage.isInit) {
            updateUI()
        }
        // Show the known models right away, then reload them from the server
        rxLifeScope.launch {
            DeviceModelManage.init(repository.getAllDeviceModelV2().await())
            updateUI()
        }
    }

    private fun updateUI() {
        // All three are emptied first, so the rebuild after the server reload starts fresh instead
        // of adding duplicate tabs and pages.
        modelData.clear()
        listFragments.clear()
        uiProductNamesTab.removeAllViews()
        DeviceModelManage.getDeviceModels()?.run {
            forEach { modelData.add(it) }
        }
        uiProductPagesVp2.isUserInputEnabled = false
        // Keeps every page alive, so 4 models give a limit of 4. With no models the default is
        // used, because ViewPager2 rejects a limit of 0.
        uiProductPagesVp2.offscreenPageLimit =
            if (modelData.isEmpty()) ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT else modelData.size
        uiProductPagesVp2.adapter =
            object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return modelData.size
                }

                override fun createFragment(position: Int): Fragment {
                    return listFragments[position] ?: ProductListFragment(modelData[position]).apply {
                        listFragments[position] = this
                    }
                }
            }
        modelData.forEach {
            with(
                (LayoutInflater.from(uiProductNamesTab.context).inflate(
                    R.layout.item_product_device_model_side,
                    uiProductNamesTab, false
                ) as TextView)
            ) {
                text = it.deviceTypeName
                // Read before addView, so it equals this tab's index in both the strip and
                // modelData. The third tab gets tag 2 and opens page 2.
                tag = uiProductNamesTab.childCount
                setOnClickListener { view ->
                    currentTab.value = view.tag as Int
                }
                uiProductNamesTab.addView(this)
            }

        }
        currentTab.observe(this) {
            setTabBgColor(it)
            uiProductPagesVp2.setCurrentItem(it)
        }
        // Each rebuild selects the first tab and page.
        currentTab.value = 0
    }

    /**
     * An index outside the strip's range leaves every tab with the default colour.
     */
    private fun setTabBgColor(itemIndex: Int) {
        with(uiProductNamesTab.childCount) {
            if (this > 0) {
                var index = 0
                while (index < this) {
                    if (index == itemIndex) {
                        uiProductNamesTab.getChildAt(index).setBackgroundColor(
                            getResColor(R.color.cozylife_theme_white_FFFFFF)
                        )
                    } else {
                        uiProductNamesTab.getChildAt(index).setBackgroundColor(
                            getResColor(R.color.cozylife_default_view_bg)
                        )
                    }
                    index++
                }
            }
        }
    }
}
