/*
 * Shows a two-page discovery screen: a pager that cannot be swiped, holding a product page and a
 * community web page, with two text tabs above it and a pull-to-refresh layout around it. Tab
 * clicks move the pager. The pager's page-change listener restyles the tabs and writes the current
 * index into the shared mainVM. The refresh layout reports pulls through
 * mainVM.discoveryListRefresh. In the other direction, mainVM.discoveryRefreshEnable turns pulling
 * on or off and mainVM.endVideoListRefresh ends the spinner. All wiring happens in onLazyLoad.
 */
package com.mivirix.app.ui.page.main.discovery

import android.graphics.drawable.Drawable
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import app.oupespower.app.R

import com.alipay.mobile.beehive.util.KeyBoardUtil
import com.noober.background.drawable.DrawableCreator
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.OneRefreshHeader
import com.mivirix.app.ui.cview.ViewPagerPlus
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@LayoutId(R.layout.fragment_discovery)
class DiscoveryFragment : BaseVmFragment() {

    @BindView(R.id.discovery_vp)
    lateinit var uiVp2: ViewPagerPlus

    @BindView(R.id.discovery_refresh)
    lateinit var uiDiscoveryRefresh: SmartRefreshLayout

    @BindView(R.id.product_tab)
    lateinit var uiProductTab: TextView

    @BindView(R.id.faq_tab)
    lateinit var uiFaqTab: TextView

    private val fragments = mutableListOf<BaseFragment>()

    /**
     * Built on first use and shared by both tabs; each select method gives it to one tab and
     * clears the other's background, so only one tab shows it at a time.
     */
    private val tabBgSelect: Drawable by lazy {
        DrawableCreator.Builder()
            .setSolidColor(getResColor(R.color.cozylife_theme_blue_548CFF))
            .setCornersRadius(ScreenUtils.dip2px(20f))
            .build()
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The order of these adds fixes the page indexes: 0 is the product page and 1 the
        // community page, which onPageSelected and both tab click handlers rely on.
        fragments.add(DiscoveryProduceFragment())
        fragments.add(CommunityWebViewFragment())
        val refreshHeader = OneRefreshHeader(AppInit.context)
        refreshHeader.setBackgroundColor(
            getResColor(
                R.color.cozylife_theme_white_FFFFFF
            )
        )
        refreshHeader.setProgressResource(R.mipmap.icon_index_loading)
        refreshHeader.setEnableLastTime(false)
        refreshHeader.setArrowResource(R.mipmap.icon_index_arror)
        uiDiscoveryRefresh.setRefreshHeader(refreshHeader)
        // With swiping off, pages change only through setCurrentItem from the tab clicks.
        uiVp2.setCanScroll(false)
        uiVp2.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Any position other than 0 counts as the second page. Going back to page 0 turns
                // pull-to-refresh on again, while page 1 leaves discoveryRefreshEnable as it was.
                if (position == 0) {
                    selectToProduce()
                    mainVM.discoveryPageIndex.value = 0
                    mainVM.discoveryRefreshEnable.value = true
                } else {
                    selectToFaq()
                    mainVM.discoveryPageIndex.value = 1
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The adapter reads the fragments list directly, so it must be filled before this point;
        // with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed and the
        // other stays started.
        uiVp2.adapter = (object : FragmentStatePagerAdapter(
            childFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        })
        // Both observers use viewLifecycleOwner, so they stop when the view is destroyed and do
        // not touch the released views.
        mainVM.discoveryRefreshEnable.observe(viewLifecycleOwner) {
            uiDiscoveryRefresh.setEnableRefresh(it)
        }
        mainVM.endVideoListRefresh.observe(viewLifecycleOwner) {
            uiDiscoveryRefresh.finishRefresh()
        }
        // Publishes true while a refresh is running; DiscoveryProduceFragment reloads its channels
        // on this only while discoveryPageIndex is 0.
        uiDiscoveryRefresh.setOnRefreshListener {
            mainVM.discoveryListRefresh.value = it.isRefreshing
        }
        // Styles the first tab up front instead of waiting for a page change.
        selectToProduce()
    }

    @OnClick(R.id.product_tab)
    fun onClickProduceTab() {
        uiVp2.setCurrentItem(0, true)
        KeyBoardUtil.hideKeyBoard(context, view)
        // Ends any running refresh spinner so it does not carry over into the page being switched
        // to.
        uiDiscoveryRefresh.finishRefresh()
    }

    @OnClick(R.id.faq_tab)
    fun onClickFaqTab() {
        uiVp2.setCurrentItem(1, true)
        uiDiscoveryRefresh.finishRefresh()
    }

    private fun selectToProduce() {
        uiProductTab.background = tabBgSelect
        uiProductTab.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
        uiFaqTab.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
        uiFaqTab.background = null
    }

    private fun selectToFaq() {
        uiFaqTab.background = tabBgSelect
        uiFaqTab.setTextColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
        uiProductTab.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
        uiProductTab.background = null
    }
}
