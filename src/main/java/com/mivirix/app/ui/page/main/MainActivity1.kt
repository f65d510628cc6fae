/*
 * Hosts the app's three main tabs in a pager that can't be swiped, driven by a MainViewModel kept
 * in a shared store instead of this activity's own. initUI builds the pager and the bottom
 * navigation. initObverse ties the view model's LiveData to the current page, the nav visibility
 * and the status bar look. initData starts BLE scanning and WiFi-BLE connects, asks for
 * permissions, checks for updates and routes the launch intent. Intents at startup and from
 * onNewIntent both go through parseIntent. onPause refreshes the three quick-control widgets, and
 * a long upward swipe closes the two-level refresh view.
 */
package com.mivirix.app.ui.page.main

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.rxLifeScope
import androidx.viewpager.widget.ViewPager
import app.oupespower.app.R
import app.oupespower.app.databinding.ActivityMainBinding
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.init.AppObverseRegister
import com.mivirix.app.lib.http.pojo.AppUpdatePo
import com.mivirix.app.lib.repository.getControlDeviceId
import com.mivirix.app.lib.utils.connectWifiBle
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.mivirix.app.ui.base.BaseDBActivity
import com.mivirix.app.ui.page.alert.UpdateAppDialog
import com.mivirix.app.ui.page.device.AddDeviceFragment
import com.mivirix.app.ui.page.main.discovery.DiscoveryFragment
import com.mivirix.app.ui.page.main.index.IndexFragment
import com.mivirix.app.ui.page.push.PushMessageFragment
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.tryCatch
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.activity_main)
class MainActivity1 : BaseDBActivity<ActivityMainBinding>() {

    /**
     * Lazy, so getViewModel runs on first use and resolves against the store returned below;
     * initUI also publishes this same instance to CozyLifeApplication.mainVM.
     */
    private val mainVM: MainViewModel by lazy { getViewModel(MainViewModel::class.java) }

    /**
     * View models requested here come from MainViewModelStoreOwner's store, so their lifetime is
     * tied to that owner rather than to this activity.
     */
    override fun getViewModelStore(): ViewModelStore {
        return MainViewModelStoreOwner.viewModelStore
    }

    /**
     * List order is tab order: positions 0, 1 and 2 are both the pager pages and the mainNav child
     * indexes used in initBottom.
     */
    private var mMainFragments = listOf<Fragment>(IndexFragment(), DiscoveryFragment(), MyFragment())

    override fun initUI() {
        super.initUI()
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarView(binding.mainStatusbarView).init()
        CozyLifeApplication.mainVM = mainVM
        binding.vm = mainVM
        fun initBottom() {
            val childCount: Int = binding.mainNav.childCount
            // Each nav child's listener captures its own index, so tapping the second child sets
            // currentBottomTab to 1 and the currentBottomTabLv observer then moves the pager to
            // page 1.
            repeat(childCount) { index ->
                binding.mainNav.getChildAt(index).setOnClickListener {
                    mainVM.currentBottomTab = index
                    mainVM.setIndexIsRefresh(false)
                }
            }
        }
        initBottom()
        binding.mainVp2.apply {
            // With swiping off, pages change only through currentBottomTab.
            setCanScroll(false)
            // getItem hands back the prebuilt instances from mMainFragments, and this behavior
            // flag lets only the visible page reach the resumed state.
            adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment = mMainFragments[position]
                override fun getCount(): Int = mMainFragments.size
            }

            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    // Keeps the view model in step when the page changes by any path; the
                    // currentBottomTabLv observer then calls setCurrentItem with the same
                    // position.
                    mainVM.currentBottomTab = position
                }
            })
            // A limit of 3 is at least the page count, so no tab is torn down when moving between
            // tabs.
            offscreenPageLimit = 3
        }
    }

    override fun initObverse() {
        super.initObverse()
        AppObverseRegister.register()
        // When the BLE status listener reports false, the shared scan list is replaced with an
        // empty one so old results are dropped.
        NetApi.addBleStatusListener(lifecycle) {
            if (!it) {
                CozyLifeApplication.mainVM.scanDeviceList.value = arrayListOf()
            }
        }
        mainVM.currentBottomTabLv.observe(this) {
            // false switches pages without the scroll animation.
            binding.mainVp2.setCurrentItem(it, false)
        }
        mainVM.mainNavStatus.observe(this) {
            binding.mainNav.visibility = if (it) View.VISIBLE else View.GONE
        }
        //状态栏背景
        mainVM.mainNavStatus.observe(this) {
            binding.mainStatusbarView.apply {
                if (!it) {
                    setBackgroundColor(Color.parseColor("#181729"))
                } else {
                    alpha = 1F
                    setBackgroundColor(getResColor(R.color.cozylife_theme_white_FFFFFF))
                }
            }
        }

        //状态栏背景
        mainVM.twoLevelRefreshAlpha.observe(this) { alpha ->
            if (mainVM.mainNavStatus.value != true) {
                binding.mainStatusbarView.alpha = (alpha)
            }
        }
    }

    override fun initData() {
        super.initData()

        mainVM.onInitData()

        //开始蓝牙扫描配网
        BgHandler.handler.post {
            // Posted to BgHandler's handler instead of being called inline, so the scan start runs
            // after initData returns.
            BleHelper.startScan(25_000)
        }

        // postDelayed takes milliseconds, so each WIFI_BLE device is connected by MAC 100 ms after
        // WIFIBLE_CONNECT_DELAY.
        BgHandler.handler.postDelayed({
            DeviceManage.forEachDevice(netType = arrayOf(DeviceNetType.WIFI_BLE)) { device ->
                BleHelper.connectWifiBle(device.macAddress)
            }
        }, BleConstant.WIFIBLE_CONNECT_DELAY + 100L)

        // SDK_INT > 30 means API 31 and up, where BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
        // BLUETOOTH_ADVERTISE are runtime permissions; older versions request only storage and
        // location.
        if (Build.VERSION.SDK_INT > 30) {
            requestPermission(arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"))
        } else {
            requestPermission(arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"))
        }

        // rxLifeScope ties the job to this activity's lifecycle. The fetch starts 3000 ms in, and
        // the dialog appears only for a strictly greater versionCode: server 12 vs installed 11
        // shows it, 11 vs 11 does not.
        rxLifeScope.launch {
            withContext(Dispatchers.IO) { delay(3000) }
            val appVersionPo = repository.getAppVersionInfo().await() as AppUpdatePo
            if (appVersionPo.versionCode > AppUtils.getAppVersionCode()) {
                UpdateAppDialog(this@MainActivity1, appVersionPo).showPopupWindow()
            }
        }

        tryCatch { repository.updateJpushRegisterId() }

        //处理跳转
        tryCatch { parseIntent(intent) }

    }

    /**
     * A null intent is ignored; otherwise routing is the same as at startup.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        newIntent?.let {
            tryCatch {
                parseIntent(newIntent)
            }
        }
    }

    /**
     * Branches on the "key_v1" extra in order: exact "shortCutCompact", exact "LongPressData", any
     * value containing "message_id" (parsed as JSON), and everything else, including no extra at
     * all, falls to the widget device lookup.
     */
    private fun parseIntent(intent: Intent) {
        val key_v1 = intent.extras?.getString("key_v1")
        if (key_v1 == "shortCutCompact") {
            val deviceId = intent.extras?.getString("deviceID")
            deviceId?.let {
                val device = DeviceManage.findDeviceById(deviceId)
                device?.let {
                    // A known device's mpaas opens after 400 ms on the main looper; an unknown id
                    // shows a toast; a missing deviceID does nothing.
                    Handler(Looper.getMainLooper()).postDelayed({
                        device.mpaas?.open()
                    }, 400)
                } ?: ToastUtils.show(getString(R.string.app_text1035))
            }
        } else if (key_v1 == "LongPressData") {
            //长按桌面端加号
            val bundle = intent.extras
            // The whole extras bundle, when present, is passed to AddDeviceFragment.
            skipToFragment(AddDeviceFragment().apply {
                bundle?.let {
                    setBundleParams(it)
                }
            })
        } else if (key_v1?.contains("message_id") == true) {
            //推送消息 JPUSH
            //类型:1:设备控制:2:Url跳转：3：Tab消息：4:Tab告警
            val json = JSONObject.parseObject(key_v1)
            // For example {"type":2,"payload":{"url":"…"}} reaches the web view branch. Types 3
            // and 4 both open PushMessageFragment. Other types, or a null payload for types 1 and
            // 2, do nothing.
            json?.let {
                val type = it.getInteger("type")
                val payload = it.getJSONObject("payload")
                when (type) {
                    1 -> {//跳转设备控制页
                        // A missing or unknown device_id opens nothing.
                        DeviceManage.findDeviceById(payload?.getString("device_id"))?.let {
                            it.mpaas?.open()
                        }
                    }
                    2 -> {//Url跳转。跳转webview
                        payload?.let {
                            val url = it.getString("url")
                            url?.let {
                                skipToWebView(url)
                            }
                        }
                    }
                    3 -> {//Tab消息
                        skipToFragment(PushMessageFragment())
                    }
                    4 -> {//Tab告警
                        skipToFragment(PushMessageFragment())
                    }
                    else -> {}
                }
            }
        } else {
            // 根据标记处理（widget）
            repository.getControlDeviceId()?.let {
                // Opens the device whose id the repository holds for widget control; nothing
                // happens if there is no id or no such device.
                DeviceManage.findDeviceById(it)?.let {
                    it.mpaas?.open()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on each return to the foreground, not only the first.
        BleHelper.endConfigNet()
    }

    override fun onPause() {
        super.onPause()
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Each of the three widget types is updated with id 0 and true, followed by a "refresh"
        // broadcast, so three broadcasts go out per pause.
        QuickControlAppWidget().updateAppWidget(this, appWidgetManager, 0, true)
        sendBroadcast(Intent().apply {
            action = "refresh"
        })
        val appWidgetManager2 = AppWidgetManager.getInstance(this)
        GroupQuickControlAppWidget().updateAppWidget(this, appWidgetManager2, 0, true)
        sendBroadcast(Intent().apply {
            action = "refresh"
        })

        val appWidgetManager3 = AppWidgetManager.getInstance(this)
        SceneQuickControlAppWidget().updateAppWidget(this, appWidgetManager3, 0, true)
        sendBroadcast(Intent().apply {
            action = "refresh"
        })
    }

    /**
     * -1 marks "no press tracked"; the > 0 check below rejects it, and also rejects a press at y
     * 0.
     */
    private var handDownPointY = -1F
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                handDownPointY = ev.y
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // CANCEL is treated like UP. Pressing at y 900 and lifting at 300 gives 600 px of
                // upward travel, which closes the two-level view if that exceeds dip2px(200f) and
                // it is showing.
                if ((handDownPointY - ev.y) > ScreenUtils.dip2px(200f) && handDownPointY > 0 && mainVM.twoLevelIsShowing.value == true) {
                    mainVM.closeTwoRefresh()
                }
                handDownPointY = -1F
            }
        }
        // Always forwards to super, so children still receive every event; the swipe check never
        // consumes one.
        return super.dispatchTouchEvent(ev)
    }

}
