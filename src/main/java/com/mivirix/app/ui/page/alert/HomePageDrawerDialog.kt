/*
 * A dialog that slides in from the bottom and shows a tabbed pager of control pages for one
 * device. Each code in list picks a page, and the device's network type picks the Bluetooth or
 * Wi-Fi version of that page. Fragments and their tab icons are collected into two parallel lists,
 * handed to a FragmentAdapter hosted by the given DeviceListFragment, and linked to the tab bar by
 * TabLayoutMediator. The touch overrides share isClickOutDown, so only a press that starts and
 * ends outside the content closes the dialog.
 */
package com.mivirix.app.ui.page.alert

import com.mivirix.net.device.abs.DeviceNetType
import android.animation.Animator
import android.content.Context
import android.view.MotionEvent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import app.oupespower.app.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.page.homeDrawer.FragmentAdapter
import com.mivirix.app.ui.page.homeDrawer.bleHeating.BleHomeHeatingAndCoolingFragment
import com.mivirix.app.ui.page.homeDrawer.bleHeating.BleHomePageBrightnessFragment
import com.mivirix.app.ui.page.homeDrawer.bleHeating.BleHomePageColorFragment
import com.mivirix.app.ui.page.homeDrawer.wifiHeating.HomeHeatingAndCoolingFragment
import com.mivirix.app.ui.page.homeDrawer.wifiHeating.HomePageBrightnessFragment
import com.mivirix.app.ui.page.homeDrawer.wifiHeating.HomePageColorFragment
import com.mivirix.app.ui.page.main.index.DeviceListFragment
import com.mivirix.common.utils.Lg
import com.mivirix.net.device.abs.Device

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.bottom_dialog)
class HomePageDrawerDialog(private val fragment: Context,private  val fragmentActivity: DeviceListFragment,private val list: List<Int>?,private val deviceDrawer: Device?) :
    BaseDialog(fragment) {

    @BindView(R.id.tabLayout)
    lateinit var uiTabLayout: TabLayout

    @BindView(R.id.vp2)
    lateinit var uiViewPager: ViewPager2
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        val fragments: MutableList<Fragment> = ArrayList()
        val icons: MutableList<Int> = ArrayList()
        val iconColor: Int = R.drawable.tab_bookkeep
        val iconWages: Int = R.drawable.tab_wages
        val iconBrightness: Int = R.drawable.tab_brightness
        // Both deviceDrawer and list are dereferenced with !!, so either one being null throws
        // NullPointerException when the view is created.
        if (deviceDrawer!!.deviceNetType == DeviceNetType.BLE) {//蓝牙
            // Tabs appear in list order, and codes other than 3, 4 and 5 add nothing. For example,
            // [5, 4] gives a colour tab and then a brightness tab, and a repeated code gives a
            // repeated tab.
            for (i in list!!.indices) {
                if (list[i] == 4) {
                    fragments.add(BleHomePageBrightnessFragment(deviceDrawer))
                    icons.add(iconBrightness)
                }
                if (list[i] == 3) {
                    fragments.add(BleHomeHeatingAndCoolingFragment(deviceDrawer))
                    icons.add(iconWages)
                }
                if (list[i] == 5) {
                    fragments.add(BleHomePageColorFragment(deviceDrawer))
                    icons.add(iconColor)
                }
            }
        } else {
            for (i in list!!.indices){
                if (list[i] == 4) {
                    fragments.add(HomePageBrightnessFragment(deviceDrawer))
                    icons.add(iconBrightness)
                }
                if (list[i] == 3){
                    fragments.add(HomeHeatingAndCoolingFragment(deviceDrawer))
                    icons.add(iconWages)
                }
                if (list[i] == 5) {
                    fragments.add(HomePageColorFragment(deviceDrawer))
                    icons.add(iconColor)
                }
            }
        }
        uiViewPager!!.adapter = FragmentAdapter(fragmentActivity, fragments)
        // Swiping is turned off, so pages change only when a tab is tapped.
        uiViewPager!!.isUserInputEnabled = false
        // The configure callback reads icons[position], which matches fragments[position] because
        // both lists are filled together.
        val mediator = TabLayoutMediator(
            uiTabLayout!!,
            uiViewPager!!
        ) { tab: TabLayout.Tab, position: Int -> tab.setIcon(icons[position]) }
        uiTabLayout!!.tabMode = TabLayout.MODE_FIXED
        uiTabLayout!!.setSelectedTabIndicatorHeight(0)
        // One page on each side of the current page is kept alive instead of being recreated on
        // every switch.
        uiViewPager!!.offscreenPageLimit = 1
        // attach must come after the adapter is set, because TabLayoutMediator needs the pager's
        // adapter when it attaches.
        mediator.attach()

    }

    override fun onCreateShowAnimator(): Animator? {
        return  AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return  AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
    }

    /**
     * Set by a down event outside the content and cleared by a down event that
     * onInterceptTouchEvent sees, so a release outside dismisses only if its press also began
     * outside.
     */
    private var isClickOutDown = false

    override fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:${event?.action} $touchInMask")
        when (event?.action) {
            /**
             * 这里拦截了 [MotionEvent.ACTION_OUTSIDE]，替代的是只有按下时才会响应[MotionEvent.ACTION_DOWN]
             */
            MotionEvent.ACTION_DOWN -> isClickOutDown = true
            MotionEvent.ACTION_MOVE -> {
            }
            // A release outside after a press that began inside, such as a drag off the panel,
            // finds the flag false and does not dismiss.
            MotionEvent.ACTION_UP -> if (isClickOutDown) dismiss()
        }
        return super.onOutSideTouch(event, touchInMask)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:${event?.action}")
        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:${event?.action}")
        when (event?.action) {
            // A press seen here clears any flag left over from an earlier outside press.
            MotionEvent.ACTION_DOWN -> isClickOutDown = false
            MotionEvent.ACTION_UP -> {
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
