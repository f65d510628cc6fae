/*
 * Runs the home screen: a three-page pager of DeviceOptionFragment, SceneFragment and AutoFragment
 * sits inside a pull-to-refresh layout, and pulling down far enough opens a second-level panel
 * that holds TwoRefreshFragment. Most state passes through mainVM. The selected tab index decides
 * the tab styling and what the add button opens. The refresh flag links a pull to reloading the
 * device list and starting a BLE scan, and the scan list shows or hides the scan banner. Header
 * drag progress goes back into mainVM as two-level status, nav status, panel alpha and refresh
 * state.
 */
package com.mivirix.app.ui.page.main.index

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import app.oupespower.app.R
import app.oupespower.app.databinding.FragmentIndexBinding

import com.alibaba.fastjson.JSON
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.refreshByApp
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToSetting
import com.mivirix.app.ui.base.BaseDBFragment
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.OneRefreshHeader
import com.mivirix.app.ui.page.device.AddDeviceFragment
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.app.ui.page.main.TwoRefreshFragment
import com.mivirix.app.ui.page.main.index.auto.CreateAutoFragment
import com.mivirix.app.ui.page.main.index.scene.SceneCreateFragment
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.lan.ble.BleHelper
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener

import com.noober.background.drawable.DrawableCreator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_index)
class IndexFragment : BaseDBFragment<FragmentIndexBinding>() {

    /**
     * Built and configured inside the twoHeader setup in onViewCreated, then installed as that
     * layout's refresh header; it is not read anywhere else.
     */
    private lateinit var oneRefreshHeander: OneRefreshHeader
    /**
     * Backing list for the pager adapter. Its order sets the tab indices that indexSelectTab, the
     * add button and the tab clicks all use: 0 is devices, 1 is scenes and 2 is automations.
     */
    private val fragments = mutableListOf<BaseFragment>()

    /**
     * A single blue drawable with 20dp rounded corners, shared by the tabs. resetAllTab clears
     * every tab's background before one tab gets it, so it sits on one tab at a time.
     */
    private val tabBgSelect by lazy {
        DrawableCreator.Builder()
            .setSolidColor(R.color.cozylife_theme_blue_548CFF.getResColor())
            .setCornersRadius(ScreenUtils.dip2px(20f).toFloat())
            .build()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound before initObverse registers its observers, so the layout's data-binding
        // expressions see the same view model.
        binding.vm = mainVM
        initObverse()

        // Filled before the pager block below reads fragments.size for offscreenPageLimit and the
        // adapter count.
        fragments.add(DeviceOptionFragment())
        fragments.add(SceneFragment())
        fragments.add(AutoFragment())

        binding.indexAddDevice.setOnClickListener {
            // Routes by the current tab: 0 opens device adding, 1 scene creation and 2 automation
            // creation; a null or other value does nothing.
            when (mainVM.indexSelectTab.value) {
                0 -> {
                    // 添加设备
                    skipToFragment(AddDeviceFragment())
                }

                1 -> {
                    skipToFragment(SceneCreateFragment())
                }

                2 -> {
                    skipToFragment(CreateAutoFragment())
                }
            }
        }

        binding.indexOpenTwoRefresh.setOnClickListener {
            binding.twoHeader.openTwoLevel(true)
        }

        binding.smartRefresh.apply {
            // A rate of 1 makes the header follow the finger one to one, so offset tracks the drag
            // distance directly.
            setDragRate(1f)

            setOnMultiListener(object : SimpleMultiListener() {

                // Set again on every header move; true once the pull has reached maxDragHeight,
                // which switches the panel from white to the fading gradient.
                var isStartGradient = false

                override fun onHeaderMoving(
                    header: RefreshHeader?,
                    isDragging: Boolean,
                    percent: Float,
                    offset: Int,
                    headerHeight: Int,
                    maxDragHeight: Int
                ) {
                    super.onHeaderMoving(
                        header,
                        isDragging,
                        percent,
                        offset,
                        headerHeight,
                        maxDragHeight
                    )

                    // For example, offset 300 with maxDragHeight 400 gives true: two-level status
                    // false and main nav status true. Once offset reaches 400, both flip.
                    val condition = offset < maxDragHeight
                    mainVM.setTwoLevelRefreshStatus(!condition)
                    mainVM.setMainNavStatus(condition)

                    isStartGradient = !condition

                    val twoHeaderCon = binding.twoHeaderCon
                    if (isStartGradient) {
                        twoHeaderCon.background =
                            resources.getDrawable(R.drawable.bg_top_gradient, activity?.theme)

                        var percentT = percent

                        // Clamps the percent so that alpha = percentT * 0.1 stays within 0..1.
                        // Above 9 becomes 10 (alpha 1.0) and below 0 becomes 0. A percent of 4.5
                        // passes through here and gives alpha 0.45.
                        if (percentT > 9) {
                            percentT = 10f
                        } else {
                            if (percentT < 0f) {
                                percentT = 0f
                            } else {
                                if (offset < maxDragHeight) {
                                    percentT = 10F
                                }
                            }
                        }

                        twoHeaderCon.alpha = percentT * 0.1f
                        // Publishes the applied alpha so observers of mainVM can match the panel's
                        // fade.
                        mainVM.twoLevelRefreshAlpha.value = twoHeaderCon.alpha
                    } else {
                        twoHeaderCon.setBackgroundColor(R.color.cozylife_theme_white_FFFFFF.getResColor())
                    }
                }

                override fun onHeaderFinish(header: RefreshHeader?, success: Boolean) {
                    super.onHeaderFinish(header, success)
                }

                override fun onHeaderReleased(
                    header: RefreshHeader?,
                    headerHeight: Int,
                    maxDragHeight: Int
                ) {
                    super.onHeaderReleased(header, headerHeight, maxDragHeight)
                }

                override fun onHeaderStartAnimator(
                    header: RefreshHeader?,
                    footerHeight: Int,
                    maxDragHeight: Int
                ) {
                    super.onHeaderStartAnimator(header, footerHeight, maxDragHeight)
                }

                override fun onStateChanged(
                    refreshLayout: RefreshLayout,
                    oldState: RefreshState,
                    newState: RefreshState
                ) {
                    super.onStateChanged(refreshLayout, oldState, newState)
                    // Every refresh-state change is mirrored into mainVM for other screens to
                    // react to.
                    mainVM.twoLevelRefreshState.value = newState
                }
            })

            setOnRefreshListener {
                // Only forwards the layout's refreshing flag. The actual reload runs in the
                // indexIsRefresh observer in initObverse.
                mainVM.setIndexIsRefresh(it.isRefreshing)
            }
        }

        binding.twoHeader.apply {
            oneRefreshHeander = OneRefreshHeader(AppInit.context)
            oneRefreshHeander.setProgressResource(R.mipmap.icon_index_loading)
            oneRefreshHeander.setEnableLastTime(false)
            oneRefreshHeander.setArrowResource(R.mipmap.icon_index_arror)

            // The close threshold is 80dp as a fraction of screen height. For example, 240px on a
            // 2400px-tall screen gives 0.1.
            setBottomPullUpToCloseRate(ScreenUtils.dip2px(80f).toFloat() / ScreenUtils.getScreenHeight(AppInit.context))

            // Places TwoRefreshFragment into the panel container, tagged by its class name,
            // through the child manager so it follows this fragment's lifecycle.
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.two_header_con,
                    TwoRefreshFragment(),
                    TwoRefreshFragment::class.java.name
                )
                .commit()

            setRefreshHeader(oneRefreshHeander)
        }

        binding.mainVp.apply {
            // setCanScroll(false) stops swiping between pages, so pages change only through the
            // tab clicks below.
            setCanScroll(false)
            // With the limit equal to the page count (3), every page stays attached while another
            // is shown.
            offscreenPageLimit = fragments.size

            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // Writes the page into mainVM, and the indexSelectTab observer then restyles
                    // the tabs.
                    mainVM.indexSelectTab.value = position
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED;
            // the others stay at most STARTED.
            adapter = object : FragmentStatePagerAdapter(
                childFragmentManager,
                BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
                override fun getCount(): Int {
                    return fragments.size
                }

                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }
            }
        }

        binding.deviceTab.setOnClickListener {
            // The tab is styled here directly, and again through onPageSelected and the
            // indexSelectTab observer; both paths give the same result.
            binding.mainVp.setCurrentItem(0, true)
            selectToDevice()
        }

        binding.sceneTab.setOnClickListener {
            binding.mainVp.setCurrentItem(1, true)
            selectToScene()
        }

        binding.autoTab.setOnClickListener {
            binding.mainVp.setCurrentItem(2, true)
            selectToAuto()
        }

        binding.indexScanCon.setOnClickListener {
            // Opens the BLE search with the devices found so far; nothing happens while the list
            // is null.
            mainVM.scanDeviceList.value?.let {
                skipToFragment(BleDeviceSearchFragment(it))
            }
        }

        binding.scanExit.setOnClickListener {
            // Hides the banner with INVISIBLE, which keeps its space in the layout. The
            // scanDeviceList observer can show it again.
            binding.indexScanCon.visibility = View.INVISIBLE
        }

        // Starting state: the device tab is highlighted to match pager page 0.
        binding.deviceTab.background = tabBgSelect
        binding.sceneTab.background = null
    }

    /**
     * Registers every view-model observer and the server-message listener. It reads binding and
     * viewLifecycleOwner, so it can only run after the view exists, as it does from onViewCreated.
     */
    fun initObverse() {
        binding.smartRefresh.apply {
            // Ends the spinner whenever the refresh flag turns false, for example from the
            // device-list callback below.
            mainVM.indexIsRefresh.observe(viewLifecycleOwner) {
                if (!it) {
                    finishRefresh()
                }
            }
            mainVM.indexIsRefresh.observe(viewLifecycleOwner) {
                // A pull only reloads on the device tab: it fetches the user's device list
                // (clearing the flag when done), refreshes every known device, and starts a 20 000
                // ms BLE scan unless one is already running.
                if (mainVM.indexSelectTab.value == 0) {
                    if (it) {
                        mainVM.updateUserDeviceList {
                            mainVM.indexIsRefresh.value = false
                        }
                        DeviceManage.forEachDevice {
                            it.refreshByApp()
                        }
                        if (!BleHelper.ble.isScanning()) {
                            BleHelper.startScan(20 * 1000L)
                        }
                    }
                }
            }
        }

        // The banner shows while the scan has found devices to add; a new find shows it again after its close.
        mainVM.scanDeviceList.observe(viewLifecycleOwner) {
            binding.indexScanCon.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }

        mainVM.openTwoRefresh.observe(viewLifecycleOwner) {
            if (!it) {
                binding.twoHeader.finishTwoLevel()
            }
        }

        // Parses the message field of each server push as JSON. Pushes without a cmd key, or that
        // parse to null, are ignored, and cmd 4 reloads the device list on the main thread.
        NetApi.addServerSendMessageToClientListener2(lifecycle) { map ->
            val data = JSON.parseObject(map["message"])
            if (data != null) {
                if (!data.containsKey("cmd")) {
                    return@addServerSendMessageToClientListener2
                }
                when (data.getInteger("cmd")) {
                    4 -> {
                        viewScope.launch(Dispatchers.Main) {
                            mainVM.updateUserDeviceList {}
                        }
                    }
                }
            }
        }

        // Keeps the tab styling in line with indexSelectTab, whichever path changed it.
        mainVM.indexSelectTab.observe(viewLifecycleOwner, {
            when (it) {
                0 -> {
                    selectToDevice()
                }

                1 -> {
                    selectToScene()
                }

                2 -> {
                    selectToAuto()
                }
            }
        })
    }

    fun onClickToSetting() {
        skipToSetting()
    }

    /**
     * Clears all tabs first, then highlights only this one in white text on the shared drawable.
     */
    private fun selectToDevice() {
        resetAllTab()
        binding.deviceTab.background = tabBgSelect
        binding.deviceTab.setTextColor(R.color.cozylife_theme_white_FFFFFF.getResColor())
    }


    private fun selectToScene() {
        resetAllTab()
        binding.sceneTab.background = tabBgSelect
        binding.sceneTab.setTextColor(R.color.cozylife_theme_white_FFFFFF.getResColor())
    }

    private fun selectToAuto() {
        resetAllTab()
        binding.autoTab.background = tabBgSelect
        binding.autoTab.setTextColor(R.color.cozylife_theme_white_FFFFFF.getResColor())
    }

    /**
     * Sets every tab to black text with no background, so exactly one tab is highlighted after
     * each selectTo call.
     */
    private fun resetAllTab() {
        binding.deviceTab.setTextColor(R.color.cozylife_theme_black_000000.getResColor())
        binding.deviceTab.background = null

        binding.sceneTab.setTextColor(R.color.cozylife_theme_black_000000.getResColor())
        binding.sceneTab.background = null

        binding.autoTab.setTextColor(R.color.cozylife_theme_black_000000.getResColor())
        binding.autoTab.background = null
    }

    override fun onBackPressed(): Boolean {
        // While the second-level panel is open, back closes it and reports the press as handled.
        // Otherwise the decision goes to the base class.
        if (mainVM.twoLevelIsShowing.value == true) {
            binding.twoHeader.finishTwoLevel()
            return true
        }
        return super.onBackPressed()
    }

}
