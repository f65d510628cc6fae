/*
 * Serves as the main screen. On creation it mounts the index fragment, publishes its view model to
 * the application, starts a BLE scan, later connects each WIFI_BLE device over BLE, requests
 * runtime permissions that depend on the SDK level, and checks for an app update. Both the launch
 * intent and later intents go through parseIntent, which uses the "key_v1" extra to open a device
 * panel, the add-device page, a web view or the push message list. The view model is held in
 * MainViewModelStoreOwner's store, not in a store owned by this activity. On pause it refreshes
 * the three home-screen widgets, and a long upward swipe closes the view model's two-level
 * refresh.
 */
package com.mivirix.app.ui.page.main

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.init.AppObverseRegister
import com.mivirix.app.lib.repository.getControlDeviceId
import com.mivirix.app.lib.utils.connectWifiBle
import com.mivirix.app.lib.utils.getMpaas
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.mivirix.app.ui.base.BaseVmActivity
import com.mivirix.app.ui.page.alert.UpdateAppDialog
import com.mivirix.app.ui.page.device.AddDeviceFragment
import com.mivirix.app.ui.page.main.index.IndexFragmentMivirix
import com.mivirix.app.ui.page.push.PushMessageFragment
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.tryCatch
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.activity_main_mivirix)
class MainActivity : BaseVmActivity() {

    private val mainVM by lazy {
        getViewModel(MainViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction().add(R.id.fragment_con, IndexFragmentMivirix()).commit()
        // The BLE status listener in initObverse reads the view model through this application
        // field.
        CozyLifeApplication.mainVM = mainVM
        mainVM.onInitData()
        BgHandler.handler.post {
            BleHelper.startScan(25000)
        }
        // The connect pass waits 100 ms longer than BleConstant.WIFIBLE_CONNECT_DELAY and then
        // runs for every WIFI_BLE device in DeviceManage.
        BgHandler.handler.postDelayed({
            DeviceManage.forEachDevice(DeviceNetType.WIFI_BLE) {
                BleHelper.connectWifiBle(it.macAddress)
            }
        }, BleConstant.WIFIBLE_CONNECT_DELAY + 100L)

        // Above R (API 30), that is from Android 12 on, the request adds the Bluetooth scan,
        // connect and advertise permissions. Older versions ask only for storage and location.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) requestPermission(
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE"
            )
        ) else requestPermission(
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
            )
        )

        rxLifeScope.launch {
            // The update check starts about 3 s after launch. The delay suspends the coroutine and
            // does not block the main thread.
            withContext(Dispatchers.IO) { delay(3000L) }

            repository.getAppVersionInfo().await().let {
                // The dialog shows only when the server's versionCode is strictly greater than the
                // installed one. An equal version shows nothing.
                if (it.versionCode > AppUtils.getAppVersionCode())
                    UpdateAppDialog(this@MainActivity, it).showPopupWindow()
            }
        }
        tryCatch { repository.updateJpushRegisterId() }
        tryCatch { parseIntent(intent) }
    }

    override fun initObverse() {
        super.initObverse()
        AppObverseRegister.register()
        NetApi.addBleStatusListener(lifecycle) {
            // When the listener reports false, the scanned device list is cleared to an empty
            // list.
            if (!it) CozyLifeApplication.mainVM.scanDeviceList.value = arrayListOf()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { tryCatch { parseIntent(it) } }
    }

    private fun parseIntent(intent: Intent) {
        val keyV1 = intent.extras?.getString("key_v1")
        // A missing or null key_v1 falls through to the else branch.
        when(keyV1) {
            "shortCutCompact" -> {
                intent.extras?.getString("deviceID")?.let {
                    DeviceManage.findDeviceById(it)?.let { device ->
                        Handler(Looper.getMainLooper()).postDelayed({
                            device.getMpaas()?.open()
                        }, 400L)
                    } ?: run { ToastUtils.show(getString(R.string.app_text1035)) }
                }
            }
            "LongPressData" -> {
                skipToFragment(AddDeviceFragment().apply {
                    // The add-device page receives every extra of the intent as its bundle
                    // parameters.
                    intent.extras?.let { setBundleParams(it) }
                })
            }
            else -> {
                // any non-null key_v1 is handled as a push payload
                if (keyV1?.contains("message_id") == true) {
                    // Type 1 opens the payload's device_id panel, type 2 opens its url, and types
                    // 3 or 4 open the message list. Any other type does nothing.
                    JSONObject.parseObject(keyV1)?.let { pushJson ->
                        when (pushJson.getInteger("type")) {
                            1 -> {
                                val pushPayload = pushJson.getJSONObject("payload")
                                openPanel(pushPayload?.getString("device_id"))
                            }
                            2 -> {
                                // If the payload or url is missing, return@let leaves without
                                // navigating.
                                skipToWebView(pushJson.getJSONObject("payload")?.getString("url") ?: return@let)
                            }
                            3, 4 -> {
                                skipToFragment(PushMessageFragment())
                            }
                        }
                    }
                } else {
                    // This branch covers a null key_v1 and any key that lacks "message_id". It
                    // opens the stored control device, if there is one.
                    repository.getControlDeviceId()
                        ?.let {deviceId -> openPanel(deviceId) }
                }
            }
        }
    }

    /** Opens the panel of [deviceId]; on a cold start, once the devices came from the cloud. */
    private fun openPanel(deviceId: String?) {
        // If the device is not known locally, the same lookup is retried in the callback given to
        // updateUserDeviceList(false). If the device is still missing then, nothing opens.
        DeviceManage.findDeviceById(deviceId)?.getMpaas()?.open()
            ?: mainVM.updateUserDeviceList(false) { DeviceManage.findDeviceById(deviceId)?.getMpaas()?.open() }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from another screen.
        BleHelper.endConfigNet()
    }


    override fun getViewModelStore(): ViewModelStore = MainViewModelStoreOwner.viewModelStore

    override fun onPause() {
        super.onPause()
        // Each of the three widget updates uses id 0 and true, and each is followed by its own
        // "refresh" broadcast.
        QuickControlAppWidget().updateAppWidget(
            this, AppWidgetManager.getInstance(this), 0,
            true
        )
        sendBroadcast(Intent().apply { action = "refresh" })
        GroupQuickControlAppWidget().updateAppWidget(
            this, AppWidgetManager.getInstance(this), 0,
            true
        )
        sendBroadcast(Intent().apply { action = "refresh" })

        SceneQuickControlAppWidget().updateAppWidget(
            this, AppWidgetManager.getInstance(this), 0,
            true
        )
        sendBroadcast(Intent().apply { action = "refresh" })
    }

    /**
     * -1 means no press has been recorded since the last release.
     */
    private var handDownPointY = -1f
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when(ev?.action) {
            MotionEvent.ACTION_DOWN -> { handDownPointY = ev.y }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // For example, at density 3, 200 dp is 600 px. A press at y=1500 that is released
                // at y=800 moves up 700 px, which is more than 600, so the two-level view is
                // closed if it is showing. The check handDownPointY > 0 skips releases that have
                // no recorded press.
                if (((handDownPointY - ev.y) > ScreenUtils.dip2px(200f) && handDownPointY > 0)
                    && mainVM.twoLevelIsShowing.value == true)
                    mainVM.closeTwoRefresh()
                handDownPointY = -1f
            }
        }
        // The event is always passed on, so child views still get the gesture.
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }
}
