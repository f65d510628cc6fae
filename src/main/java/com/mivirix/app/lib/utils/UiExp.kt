/*
 * Extension functions that fragments and activities share for common UI work: filling the shared
 * header (status bar, title, right text or icon, back button), moving between screens, switching
 * password visibility, reporting when an EditText's text becomes blank or non-blank, and choosing
 * an icon for each device network type. Most navigation helpers just forward to SkipUtils,
 * ActivityUtils or PermissionChecker. The Bluetooth entry points check three things in order
 * before opening a screen: Bluetooth must be on, then the permissions must be granted, then the
 * location provider must be enabled. When a check fails, a ComfirmDialog appears instead, and its
 * confirm action sends the user to fix that step rather than moving on.
 */
package com.mivirix.app.lib.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.oupespower.app.R
import com.google.android.material.internal.TextWatcherAdapter
import com.gyf.immersionbar.ImmersionBar
import com.luck.picture.lib.permissions.PermissionChecker
import com.mivirix.app.ui.base.BaseActivity
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.GPSUtils
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.parser.BleScanPkgParser

/**设置字体是否加粗*/
fun TextView.setFakeBoldText(isFakeBoldText: Boolean) {
    // Fake bold makes the paint draw thicker strokes with the current typeface instead of
    // switching to a bold typeface.
    this.paint.isFakeBoldText = isFakeBoldText
}

/**设置顶部标题 文字-文字模式的标题*/
fun BaseFragment.setHeadCommonTvHeadEvent(
    title: String?,
    rightText: String?,
    rightClick: (() -> Unit)? = null,
    isImmersionBar: Boolean = true,
    isDarkFont: Boolean = false,
    onBackClick: (() -> Unit)? = null
) {
    // Skip this block when the host screen manages the status bar itself; no ImmersionBar setup is
    // done for this fragment then.
    if (isImmersionBar) {
        // The dark-font flag and the head_full_screen view are only applied when init() runs, so
        // init() has to stay last in this chain.
        ImmersionBar.with(this).let {
            it.statusBarDarkFont(isDarkFont)
            it.statusBarView(view?.findViewById(R.id.head_full_screen))
            it.init()
        }
    }
    // A null title hides the view. This function never sets it back to VISIBLE, so a later call
    // with a non-null title only changes the text of a view that is already hidden.
    view?.findViewById<TextView>(R.id.head_title)?.apply {
        title?.run {
            text = this
        } ?: kotlin.run {
            visibility = View.GONE
        }
    }

    // In the text mode the right-hand text is the bolded element, while the title keeps its normal
    // weight.
    view?.findViewById<TextView>(R.id.head_right_text)?.apply {
        setFakeBoldText(true)
        rightText?.run {
            text = this
        } ?: kotlin.run {
            visibility = View.GONE
        }
        // A null rightClick attaches no listener, so any listener set earlier on this view stays
        // in place.
        rightClick?.run {
            setOnClickListener {
                this.invoke()
            }
        }
    }

    // A supplied onBackClick completely replaces the default behavior of finishing the host
    // activity; the two never run together.
    view?.findViewById<ImageView>(R.id.head_back)?.apply {
        setOnClickListener {
            onBackClick?.let {
                it.invoke()
            } ?: kotlin.run {
                /*返回依赖 activity*/
                activity?.finish()
            }
        }
    }
}

/**设置顶部标题 文字-图片模式的标题*/
fun BaseFragment.setHeadCommonIvHeadEvent(
    title: String?,
    rightImageRes: Int?,
    rightClick: (() -> Unit)? = null,
    isImmersionBar: Boolean = true,
    isDarkFont: Boolean = false,
    onBackClick: (() -> Unit)? = null
) {
    if (isImmersionBar) {
        ImmersionBar.with(this).let {
            it.statusBarDarkFont(isDarkFont)
            it.statusBarView(view?.findViewById(R.id.head_full_screen))
            it.init()
        }
    }
    view?.findViewById<TextView>(R.id.head_title)?.apply {
        // In the image mode the title is bolded, unlike the text mode, where the right-hand text
        // is bolded.
        setFakeBoldText(true)
        title?.run {
            text = this
        } ?: kotlin.run {
            visibility = View.GONE
        }
    }

    // The right-hand icon is loaded by resource id through GlideApp; a null id hides the view and
    // nothing is loaded.
    view?.findViewById<ImageView>(R.id.head_right_iv)?.apply {
        rightImageRes?.let {
            GlideApp.with(this).load(rightImageRes).into(this)
        } ?: kotlin.run {
            visibility = View.GONE
        }
        rightClick?.run {
            setOnClickListener {
                this.invoke()
            }
        }
    }

    view?.findViewById<ImageView>(R.id.head_back)?.apply {
        setOnClickListener {
            onBackClick?.let {
                it.invoke()
            } ?: kotlin.run {
                /*返回依赖 activity*/
                activity?.finish()
            }
        }
    }
}

/*跳转到fragment*/
fun BaseFragment.skipToFragment(fragment: BaseFragment, finishToActivity: Class<out Activity>? = null) {
    // When a target activity class is given, finishToActivity(clazz, true) runs before
    // SkipUtils.skip, so that step always finishes before the new fragment is requested.
    finishToActivity?.run {
        finishToActivity(this, true)
    }

    SkipUtils.skip(fragment)
}

/**跳转到添加配网指导*/
fun BaseFragment.skipToConfigGuide(network: DeviceNetType) {
    // Only BLE goes through the Bluetooth, permission and location checks; WIFI and WIFI_BLE open
    // their guide at once, and any other type, such as G24, reaches the empty else branch and does
    // nothing.
    when (network) {
        DeviceNetType.BLE -> {
            /*蓝牙引导*/
            if (BleHelper.ble.isBleEnable()) {
                // The first lambda continues to the location-provider check and then the guide;
                // the second shows the explanation dialog.
                requestPermission(
                    arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                    {
                        /*判断GPS定位服务是否开启*/
                        if (!GPSUtils.isLocationProviderEnabled()) {
                            // Even with the permissions granted, the guide stays closed while the
                            // location provider is off; confirming this dialog only opens the
                            // system location settings, and the user has to start the flow again
                            // afterwards.
                            ComfirmDialog(
                                context,
                                null,
                                null,
                                getString(R.string.app_text570),
                                getString(R.string.app_text571), null,
                                {
                                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                }).showPopupWindow()
                        } else {
                            /*配网*/
                            skipToFragment(
                                AddDeviceGuideFragment(DeviceNetType.BLE)
                            )
                        }
                    }, {
                        /*提示*/
                        ComfirmDialog(
                            context,
                            null,
                            null,
                            getString(R.string.add_device_fragment_text13),
                            getResString(R.string.add_device_fragment_text12),
                            null,
                            {
                                // After a refusal, a true rationale result means the system will
                                // still show the permission prompt, so it asks again. A false
                                // result usually means the prompt will not appear again, so the
                                // user is sent to the app details screen to grant the permission
                                // by hand.
                                if (shouldShowRequestPermissionRationale(
                                        "android.permission.ACCESS_FINE_LOCATION"
                                    )
                                ) {
                                    // This retry passes only the permission array, not the grant
                                    // and refusal lambdas used above, so a grant here does not
                                    // itself go on to the location check or the guide.
                                    requestPermission(
                                        arrayOf(
                                            "android.permission.ACCESS_FINE_LOCATION",
                                            "android.permission.ACCESS_COARSE_LOCATION"
                                        )
                                    )
                                } else {
                                    skipToAppDetail()
                                }
                            }).showPopupWindow()
                    })
            } else {
                /*打开蓝牙*/
                ComfirmDialog(
                    context,
                    null,
                    null,
                    getString(R.string.add_device_fragment_text15),
                    getString(R.string.add_device_fragment_text16), null,
                    {
                        // The activity is cast to a nullable Activity, so a fragment that is no
                        // longer attached passes null to turnOnBlueTooth.
                        BleHelper.ble.turnOnBlueTooth(activity as Activity?)
                    }).showPopupWindow()
            }
        }
        DeviceNetType.WIFI -> {
            /*wifi引导*/
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI))
        }
        DeviceNetType.WIFI_BLE -> {
            /*蓝牙引导*/
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
        }
        else -> {}
    }
}

/**跳转到添加配网指导兼容andriod 12*/
fun BaseFragment.skipToConfigGuideLqAndroid12(network: DeviceNetType) {
    // Same flow as skipToConfigGuide for BLE, but it also requests the BLUETOOTH_SCAN,
    // BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE permissions and handles a refusal differently.
    when (network) {
        DeviceNetType.BLE -> {
            /*蓝牙引导*/
            if (BleHelper.ble.isBleEnable()) {
                // All five permissions are requested together, and the first lambda runs only on
                // the grant path, which then checks the location provider.
                requestPermission(
                    arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_ADVERTISE"
                    ),
                    {
                        if (!GPSUtils.isLocationProviderEnabled()) {
                            ComfirmDialog(
                                context,
                                null,
                                null,
                                getString(R.string.app_text570),
                                getString(R.string.app_text571), null,
                                {
                                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                }).showPopupWindow()
                        } else {
                            skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
                        }
                    }, {
                        /*提示*/
                        ComfirmDialog(
                            context,
                            null,
                            null,
                            getString(R.string.add_device_fragment_text13),
                            getResString(R.string.add_device_fragment_text12),
                            null,
                            {
                                // Unlike the location-only variant, there is no rationale check:
                                // confirming the dialog always asks again, this time with full
                                // grant and refusal lambdas, so a grant goes straight on to the
                                // location check and the guide.
                                requestPermission(
                                    arrayOf(
                                        "android.permission.ACCESS_FINE_LOCATION",
                                        "android.permission.ACCESS_COARSE_LOCATION",
                                        "android.permission.BLUETOOTH_SCAN",
                                        "android.permission.BLUETOOTH_CONNECT",
                                        "android.permission.BLUETOOTH_ADVERTISE"
                                    ),
                                    {
                                        if (!GPSUtils.isLocationProviderEnabled()) {
                                            ComfirmDialog(
                                                context,
                                                null,
                                                null,
                                                getString(R.string.app_text570),
                                                getString(R.string.app_text571), null,
                                                {
                                                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                                }).showPopupWindow()
                                        } else {
                                            skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
                                        }
                                    },
                                    {
                                        // A second refusal sends the user straight to the app
                                        // details screen without another dialog.
                                        skipToAppDetail()
                                    })
                            }).showPopupWindow()
                    })
            } else {
                /*打开蓝牙*/
                ComfirmDialog(
                    context,
                    null,
                    null,
                    getString(R.string.add_device_fragment_text15),
                    getString(R.string.add_device_fragment_text16), null,
                    {
                        BleHelper.ble.turnOnBlueTooth(activity as Activity?)
                    }).showPopupWindow()
            }
        }
        // WIFI and WIFI_BLE skip the Bluetooth and permission checks entirely, the same as in
        // skipToConfigGuide.
        DeviceNetType.WIFI -> {
            /*wifi引导*/
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI))
        }
        DeviceNetType.WIFI_BLE -> {
            /*蓝牙引导*/
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
        }
        else -> {}
    }
}

/**
 * 跳转到扫描蓝牙设备
 * @param scanDevices 传递之前已经扫描的设备有之传递无则不传
 * */
fun BaseFragment.skipToScan(scanDevices: List<BleScanPkgParser>? = null) {
    // Same gate as skipToConfigGuide with location permissions only, but it ends at
    // BleDeviceSearchFragment instead of the add-device guide.
    if (BleHelper.ble.isBleEnable()) {
        requestPermission(
            arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
            {
                if (!GPSUtils.isLocationProviderEnabled()) {
                    ComfirmDialog(
                        context,
                        null,
                        null,
                        getString(R.string.app_text570),
                        getString(R.string.app_text571), null,
                        {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }).showPopupWindow()
                } else {
                    // Devices found earlier are passed to the search screen only when the caller
                    // supplied a list. An empty, non-null list still takes the constructor that
                    // receives the list.
                    if (scanDevices == null) {
                        skipToFragment(BleDeviceSearchFragment())
                    } else {
                        skipToFragment(BleDeviceSearchFragment(scanDevices))
                    }
                }
            }, {
                /*提示*/
                ComfirmDialog(
                    context,
                    null,
                    null,
                    getString(R.string.add_device_fragment_text13),
                    getResString(R.string.add_device_fragment_text12),
                    null,
                    {
                        // A true result means the system can still show the permission prompt, so
                        // it is requested again; otherwise the user is sent to the app details
                        // settings.
                        if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                            // As in skipToConfigGuide, this retry passes only the permissions, so
                            // a grant here does not open the search screen by itself.
                            requestPermission(
                                arrayOf(
                                    "android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"
                                )
                            )
                        } else {
                            skipToAppDetail()
                        }
                    }).showPopupWindow()
            })
    } else {
        /*打开蓝牙*/
        ComfirmDialog(
            context,
            null,
            null,
            getString(R.string.add_device_fragment_text15),
            getString(R.string.add_device_fragment_text16), null,
            {
                BleHelper.ble.turnOnBlueTooth(activity as Activity?)
            }).showPopupWindow()
    }
}

/**跳转到扫描蓝牙设备兼容Android12*/
fun BaseFragment.skipToScanLqAndroid12(scanDevices: List<BleScanPkgParser>? = null) {
    // Android 12 variant of skipToScan: it adds the three Bluetooth runtime permissions and
    // retries with full callbacks instead of checking the rationale.
    if (BleHelper.ble.isBleEnable()) {
        requestPermission(
            arrayOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE"
            ),
            {
                if (!GPSUtils.isLocationProviderEnabled()) {
                    ComfirmDialog(
                        context,
                        null,
                        null,
                        getString(R.string.app_text570),
                        getString(R.string.app_text571), null,
                        {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }).showPopupWindow()
                } else {
                    if (scanDevices == null) {
                        skipToFragment(BleDeviceSearchFragment())
                    } else {
                        skipToFragment(BleDeviceSearchFragment(scanDevices))
                    }
                }
            }, {
                /*提示*/
                ComfirmDialog(
                    context,
                    null,
                    null,
                    getString(R.string.add_device_fragment_text13),
                    getResString(R.string.add_device_fragment_text12),
                    null,
                    {
                        // The retry repeats the whole grant path, including the location check and
                        // the choice between the plain and device-list search screens, so both
                        // branches have to stay in sync with the block above.
                        requestPermission(
                            arrayOf(
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.BLUETOOTH_SCAN",
                                "android.permission.BLUETOOTH_CONNECT",
                                "android.permission.BLUETOOTH_ADVERTISE"
                            ),
                            {
                                if (!GPSUtils.isLocationProviderEnabled()) {
                                    ComfirmDialog(
                                        context,
                                        null,
                                        null,
                                        getString(R.string.app_text570),
                                        getString(R.string.app_text571), null,
                                        {
                                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                        }).showPopupWindow()
                                } else {
                                    if (scanDevices == null) {
                                        skipToFragment(BleDeviceSearchFragment())
                                    } else {
                                        skipToFragment(BleDeviceSearchFragment(scanDevices))
                                    }
                                }
                            },
                            {
                                // Refused twice, the user goes straight to the app details
                                // settings.
                                skipToAppDetail()
                            })
                    }).showPopupWindow()
            })
    } else {
        /*打开蓝牙*/
        ComfirmDialog(
            context,
            null,
            null,
            getString(R.string.add_device_fragment_text15),
            getString(R.string.add_device_fragment_text16), null,
            {
                BleHelper.ble.turnOnBlueTooth(activity as Activity?)
            }).showPopupWindow()
    }
}

/*跳转到主页*/
fun BaseFragment.skipToMain() {
    // Goes home by calling finishToActivity with MainActivity and animation turned on, rather than
    // starting a new activity.
    finishToActivity(MainActivity::class.java, true)
}

/*跳转到fragment*/
fun BaseActivity.skipToFragment(fragment: BaseFragment, finishToActivity: Class<out Activity>? = null) {
    // The activity overload follows the same order as the fragment version: finishToActivity
    // first, then SkipUtils.skip.
    finishToActivity?.run {
        finishToActivity(this, true)
    }

    SkipUtils.skip(fragment)
}

/**
 * 跳转到url webView
 * */
fun BaseFragment.skipToWebView(url: String, title: String? = null, isBackInterceptEvent: Boolean = true) {
    // Forwards to SkipUtils; by default isBackInterceptEvent is true and the title is null.
    SkipUtils.skipToWebview(url, title, isBackInterceptEvent)
}

/**
 * 跳转到url webView
 * */
fun BaseActivity.skipToWebView(url: String, title: String? = null, isBackInterceptEvent: Boolean = true) {
    SkipUtils.skipToWebview(url, title, isBackInterceptEvent)
}

/**带右上角图片的webView*/
fun BaseFragment.skipToWebViewForRight(
    url: String,
    title: String? = null,
    isBackInterceptEvent: Boolean = true,
    isShowRightImage: Boolean = true
) {
    // Same as skipToWebView, with an extra flag that SkipUtils receives to control the right-hand
    // image; it is on by default.
    SkipUtils.skipToWebviewForRight(url, title, isBackInterceptEvent, isShowRightImage)
}

/*跳转到应用设置*/
fun BaseFragment.skipToSetting() {
    SkipUtils.skipToSetting()
}

/*跳转到app应用详情*/
fun BaseFragment.skipToAppDetail() {
    // Opens the system details screen for this app through PermissionChecker. This is the fallback
    // the permission flows above use when asking again is not possible.
    PermissionChecker.launchAppDetailsSettings(context)
}

/*跳转到登录界面*/
fun BaseFragment.skipToLogin(isResetData: Boolean = true) {
    // isResetData defaults to true and is passed to SkipUtils unchanged.
    SkipUtils.skipToLogin(isResetData)
}

/*跳转到登录界面*/
fun BaseActivity.skipToLogin(isResetData: Boolean = true) {
    SkipUtils.skipToLogin(isResetData)
}

/*跳转到应用设置*/
fun BaseActivity.skipToSetting() {
    SkipUtils.skipToSetting()
}

/*finish之前所有界面直接跳转到此界面*/
fun BaseFragment.finishToActivity(clazz: Class<out Activity>, isLoadAnim: Boolean = false) {
    // The load-animation flag defaults to false here, while skipToFragment and skipToMain pass
    // true explicitly.
    ActivityUtils.finishToActivity(clazz, isLoadAnim)
}

/*finish之前所有界面直接跳转到此界面*/
fun BaseActivity.finishToActivity(clazz: Class<out Activity>, isLoadAnim: Boolean = false) {
    ActivityUtils.finishToActivity(clazz, isLoadAnim)
}

/**切换密码明文/密文显示*/
fun TextView.isClearText(clear: Boolean, isDefaultLetting: Boolean = true) {
    // Both branches keep TYPE_CLASS_TEXT and change only the variation: VISIBLE_PASSWORD shows the
    // text, PASSWORD hides it.
    inputType = if (clear) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
    else InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT

    // Changing inputType can also change how the text is rendered, so with the default flag on,
    // the typeface is reset to Typeface.DEFAULT and letter spacing to 0 after each switch.
    if (isDefaultLetting) {
        typeface = Typeface.DEFAULT
        letterSpacing = 0F
    }
}

/**
 * Reports blank and non-blank changes through obverse: 1 when the text goes from blank to
 * non-blank, 2 when it goes from non-blank to blank, and 0 for every other change, always along
 * with the new text. For example, "" to "a" gives 1, "a" to "" gives 2, "a" to "ab" gives 0, and "
 * " to "  " gives 0 because whitespace-only text counts as blank before and after.
 */
fun EditText.addTextChangeListener(obverse: (state: Int, stateString: String) -> Unit) {
    addTextChangedListener(object : TextWatcherAdapter() {
        // onTextChanged only sees the new text, so beforeTextChanged saves whether the old text
        // was blank in this per-listener field.
        private var beforeIsBlack = false

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeIsBlack = s.isBlank()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The check uses isBlank, not isEmpty, so text made only of spaces counts as blank and
            // never causes state 1.
            if (beforeIsBlack && !s.isBlank()) {
                /*enable*/
                obverse.invoke(1,s.toString())
            } else if (!beforeIsBlack && s.isBlank()) {
                /*disable*/
                obverse.invoke(2,s.toString())
            }else{
                obverse.invoke(0,s.toString())
            }
        }

        // Left empty; all reporting happens in onTextChanged.
        override fun afterTextChanged(s: Editable) {
        }
    })
}

/**
 * The when has no else branch, so each DeviceNetType needs its own case here. WIFI_BLE shares the
 * WIFI icon, and a new enum value will not compile until it is added.
 */
@DrawableRes
fun getIconByNetType(netType: DeviceNetType) = when (netType) {
    DeviceNetType.BLE -> R.mipmap.app_dev_type_bt
    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> R.mipmap.app_dev_type_wifi
    DeviceNetType.G24 -> R.mipmap.app_dev_type_24g
}
