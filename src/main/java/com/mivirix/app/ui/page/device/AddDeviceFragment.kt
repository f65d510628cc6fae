/*
 * Drives the add-device screen: a status strip at the bottom shows either how many nearby devices
 * the shared scan list holds or why searching cannot run, and buttons lead to QR scanning, Wi-Fi
 * setup, Bluetooth setup or the product list. The strip is rebuilt from the current Bluetooth
 * state, location service state and fine-location permission on view creation, on each resume and
 * on each Bluetooth status callback. Scanned QR text is parsed by onAcceptQrData, which either
 * binds a shared device after confirmation or opens a setup guide. Launch arguments can open the
 * camera scan or the scan list at once.
 */
package com.mivirix.app.ui.page.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alipay.android.phone.scancode.export.ScanRequest
import com.alipay.android.phone.scancode.export.adapter.MPScan
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.mpaas.ScanBleThirdMpaas
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToAppDetail
import com.mivirix.app.lib.utils.skipToConfigGuide
import com.mivirix.app.lib.utils.skipToConfigGuideLqAndroid12
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToScan
import com.mivirix.app.lib.utils.skipToScanLqAndroid12
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.common.utils.GPSUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResString
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.skyfishjy.library.RippleBackground

@LayoutId(R.layout.fragment_add_device)
class AddDeviceFragment : BaseVmFragment() {
    /**
     * Ripple animation shown only while scanning conditions hold, and stopped whenever they fail
     * or the view is destroyed.
     */
    @BindView(R.id.rippleBackground)
    lateinit var uiRippleBackground: RippleBackground//波纹动效
    @BindView(R.id.blue_no_open)
    lateinit var uiBlueNoOpen: ImageView
    /**
     * Holds the reason searching cannot run, chosen in updateBottomUI.
     */
    @BindView(R.id.add_device_blue_no_open)
    lateinit var uiBlueNoOpenTv: TextView
    @BindView(R.id.add_device_bottom)
    lateinit var uiBottomView: ViewGroup
    /**
     * Shows the nearby device count. It is hidden when scanning is not possible.
     */
    @BindView(R.id.add_device_bottom_count)
    lateinit var uiBottomTv: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The "msg" value 1 starts the QR camera flow and 2 opens the scan list. Any other value,
     * including a missing key read as 0, does nothing.
     */
    override fun onFirstBundleParams(bundle: Bundle) {
        super.onFirstBundleParams(bundle)
        when (bundle.getInt("msg")) {
            1 -> {
                onClickCodeBy()
            }
            2 -> {
                onClickBottom()
            }
        }
    }

    /**
     * Rebuilt on each resume because the user may have changed Bluetooth, GPS or permissions in
     * system settings while away.
     */
    override fun onResume() {
        super.onResume()
        updateBottomUI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeadCommonTvHeadEvent(
            getString(R.string.add_device_fragment_title),
            null
        )
        //搜索结果变动
        getMainVM().scanDeviceList.observe(viewLifecycleOwner) {
            // Only Bluetooth is checked here, so with location off the hidden count label can
            // still be updated. An empty list shows the searching text, otherwise the count
            // formatted into a template, for example 3 devices gives "3".
            if (BleHelper.ble.isBleEnable().not()) return@observe
            val tip =
                if (it.isEmpty()) getString(R.string.add_device_fragment_bottom_text1) else
                    String.format(
                        getResString(R.string.index_scan_dialog_text1),
                        it.size.toString()
                    )
            uiBottomTv.text = tip
        }
        // The listener is tied to the fragment lifecycle, so Bluetooth toggles refresh the strip
        // without manual unregistering.
        NetApi.addBleStatusListener(lifecycle) {
            //蓝牙状态更新回调
            updateBottomUI()
        }
        updateBottomUI()
    }

    /**
     * All three checks must pass to show the count and ripple. Otherwise one message is picked in
     * order: Bluetooth off first, then GPS off, and only then missing permission.
     */
    private fun updateBottomUI() {
        // Only fine location is checked, so coarse-only permission still shows the permission
        // message.
        val isLocationPermission =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val isLocationEnable = GPSUtils.isLocationProviderEnabled()
        if (BleHelper.ble.isBleEnable() && isLocationEnable && isLocationPermission) {
            uiBottomTv.visibility = View.VISIBLE
            uiBlueNoOpenTv.visibility = View.INVISIBLE
            uiBlueNoOpen.visibility = View.INVISIBLE
            uiRippleBackground.visibility = View.VISIBLE
            // A null list leaves the label text as it was. An empty list shows the searching text.
            getMainVM().scanDeviceList.value?.also {
                //搜索到的设备数量更新
                val tip = if (it.isEmpty()) getString(R.string.add_device_fragment_bottom_text1) else
                    String.format(
                        getResString(R.string.index_scan_dialog_text1),
                        it.size.toString()
                    )
                uiBottomTv.text = tip
            }
            // Started on every pass through the enabled branch, including repeated Bluetooth
            // callbacks.
            uiRippleBackground.startRippleAnimation()
        } else {
            uiBottomTv.visibility = View.INVISIBLE
            uiBlueNoOpenTv.visibility = View.VISIBLE
            uiBlueNoOpen.visibility = View.VISIBLE
            uiRippleBackground.visibility = View.INVISIBLE
            uiRippleBackground.stopRippleAnimation()
            if (BleHelper.ble.isBleEnable().not()) {
                uiBlueNoOpenTv.text = getString(R.string.app_text2004)
            } else if (isLocationEnable.not()) {
                //请打开手机GPS定位，否则无法进行设备搜索
                uiBlueNoOpenTv.text = getString(R.string.app_text2009)
            } else {
                //请授予安卓相关权限，否则无法进行设备搜索
                uiBlueNoOpenTv.text = getString(R.string.app_text2008)
            }
        }
    }

    /**
     * Expects the payload after "param=" as comma-separated fields whose first field picks the
     * action. Any parse failure is caught below and shown as a wrong-product message, for example
     * a missing "param=" (indexOf gives -1 and substring throws), too few fields, or a non-numeric
     * time.
     */
    fun onAcceptQrData(url: String) {
        try {
            // Everything from the first "param=" to the end is kept, so trailing query text
            // becomes part of the last field.
            val data = url.substring(url.indexOf("param="))
            val str1 = data.removePrefix("param=")
            // For example "param=3" gives ["3"], and "param=1,P,0" gives ["1","P","0"].
            val fgs = str1.split(",")
            // A missing first field goes to the else branch like an unknown one.
            when (fgs.getOrNull(0)) {
                "0" -> {
                    /**
                     * 1分享参数
                     * 2设备ID
                     * 3设备密钥
                     * 4生成时间
                     * 5产品ID
                     */
                    val deviceId = fgs[1]
                    val deviceKey = fgs[2]
                    // The numbered list above starts at index 0 in fgs, so the device ID is fgs[1]
                    // and the product ID is fgs[4]. A time of 0 skips the age check. Otherwise
                    // this branch works in seconds, and the code is rejected when current seconds
                    // minus the time minus the fixed offset exceeds 300.
                    val createTime = fgs[3].toLong()
                    val pid = fgs[4]
                    //校验时间戳
                    if (createTime != 0L && (System.currentTimeMillis() / 1000 - createTime - 999999999) > 300) {
                        ToastUtils.show(getString(R.string.add_device_fragment_text2))
                        return
                    }
                    //校验是否可以激活
                    if (DeviceModelManage.produceIsCanUse(pid).not()) {
                        ToastUtils.show(getString(R.string.add_device_fragment_text5))
                        return
                    }
                    // Binding only happens after the user confirms. The loading dialog wraps the
                    // request and is hidden in onFinally whether it succeeds or fails.
                    ComfirmDialog(
                        context,
                        dialogContent = getString(R.string.add_device_fragment_text4),
                        rightClick = {
                            rxLifeScope.launch({
                                // A failed bind throws out of this block, so the success toast and
                                // list refresh are skipped.
                                repository.toBindShareDevice(deviceId, deviceKey).await()
                                //绑定分享码 成功
                                ToastUtils.show(getString(R.string.add_device_fragment_text8))
                                // The device is looked up only after the user's device list is
                                // refreshed, since the new binding must be in it. If it is still
                                // not found, nothing is opened.
                                getMainVM().updateUserDeviceList {
                                    val dev = DeviceManage.findDeviceById(deviceId)
                                    dev?.mpaas?.open()
                                }
                            }, onStart = {
                                showLoadingDialog()
                            }, onFinally = {
                                hideLoadingDialog()
                            })
                        }).showPopupWindow()
                }
                "1" -> {
                    val name = fgs[1]
                    // Unlike the share branch, this age check works in milliseconds with a 300000
                    // limit. A time of 0 again skips it.
                    val createTime = fgs[2].toLong()
                    //校验时间戳
                    if (createTime != 0L && (System.currentTimeMillis() - createTime - 999999999) > 300000) {
                        ToastUtils.show(getString(R.string.add_device_fragment_text2))
                        return
                    }
                    // The second field is used as a product ID both for the activation check and
                    // for the model lookup.
                    if (DeviceModelManage.produceIsCanUse(name).not()) {
                        ToastUtils.show(getString(R.string.add_device_fragment_text5))
                        return
                    }
                    val model = DeviceModelManage.getDeviceModelByPid(name)
                    // An unknown model or network type makes switch return null, and the method
                    // returns without navigating or showing a message.
                    skipToConfigGuide(
                        DeviceNetType.switch(model?.network)
                            ?: return
                    )
                }
                "3" -> {
                    // Goes straight to the Bluetooth guide, and any further fields are ignored.
                    skipToConfigGuide(DeviceNetType.BLE)
                }
                else -> {
                    //未知标识
                    //您扫的不是当前产品的二维码
                    ToastUtils.show(getString(R.string.add_device_fragment_qr))
                }
            }
        } catch (e: Exception) {
            // Both parse errors and exceptions raised while setting up the dialogs or navigation
            // end here with the same wrong-product toast.
            e.printStackTrace()
            //您扫的不是当前产品的二维码
            ToastUtils.show(getString(R.string.add_device_fragment_qr))
        }
    }

    @Deprecated("")
    private fun openScanApp(url: String) {
        if (BleHelper.ble.isBleEnable()) {
            requestPermission(
                permission = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                granted = {
                    if (GPSUtils.isLocationProviderEnabled().not()) {
                        //请打开手机定位功能(GPS)，否则将无法使用设备相关功能
                        ComfirmDialog(
                            context = activity as Context,
                            dialogContent = getString(R.string.app_text570),
                            rightText = getString(R.string.app_text571),
                            rightClick = {
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }).showPopupWindow()
                    } else {

                        ScanBleThirdMpaas().openScan(url)
                    }
                },
                denied = {
                    //已拒绝定位授权
                    ComfirmDialog(
                        context = activity as Context,
                        dialogContent = getString(R.string.add_device_fragment_text13),
                        rightText = getResString(R.string.add_device_fragment_text12),
                        rightClick = {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                requestPermission(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    )
                                )
                            } else {
                                skipToAppDetail()
                            }
                        }
                    ).showPopupWindow()
                }
            )
        } else {
            //您的手机蓝牙未打开，请打开后再尝试扫描连接设备
            ComfirmDialog(
                context = context,
                dialogContent = getString(R.string.add_device_fragment_text15),
                rightText = getString(R.string.add_device_fragment_text16),
                rightClick = {
                    BleHelper.ble.turnOnBlueTooth(activity as Activity)
                }).showPopupWindow()
        }
    }

    @PreventQuickOnClick(R.id.add_device_more)
    fun onClickMore() {
        skipToFragment(ProductFragment())
    }

    /**
     * The longer 1000 ms guard keeps repeated taps from opening several scanner screens.
     */
    @PreventQuickOnClick(R.id.codeBy_btn, timeout = 1000L)
    fun onClickCodeBy() {
        // The camera permission must be granted before the scanner opens. When it is denied, a
        // dialog offers another request or the app details page.
        requestPermission(
            permission = arrayOf(Manifest.permission.CAMERA),
            granted = {
                val req = ScanRequest()
                req.setScanType(ScanRequest.ScanType.QRCODE);
                MPScan.startMPaasScanActivity(
                    activity as Activity, req
                ) { code, intent ->
                    if (intent == null) return@startMPaasScanActivity
                    // With no attached activity the result is dropped. Otherwise handling is
                    // posted to the UI thread, where toasts, dialogs and navigation happen.
                    activity?.runOnUiThread {
                        // Results with the "mpaas" scheme start a debug session and never reach
                        // the device QR parsing.
                        if (intent.data?.getScheme() == "mpaas") {
                            ToastUtils.show("mpaas调试扫描:${intent.getDataString()}")
                            if (intent.getDataString() == null) return@runOnUiThread
                            val uri: Uri = Uri.parse(intent.getDataString())
                            MpaasApi.startTinyDebug(uri)
                            return@runOnUiThread
                        }
                        Lg.d("扫描结果:${intent.dataString}")
                        intent.getDataString()?.also {
                            // Codes with the "X-HM" scheme only show a message and are not parsed.
                            if (intent.getData()?.getScheme() == "X-HM") {
                                ToastUtils.show(getString(R.string.app_text2130))
                            } else {
                                onAcceptQrData(it)
                            }
                        }
                    }
                }
            },
            denied = {
                //已拒绝相机授权
                ComfirmDialog(
                    context = context,
                    dialogContent = getString(R.string.add_device_fragment_text14),
                    rightText = getResString(R.string.add_device_fragment_text10),
                    rightClick = {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            // When a rationale can be shown, the system dialog is requested again.
                            // Otherwise the app details page is opened so the user can grant
                            // camera access there.
                            requestPermission(arrayOf(Manifest.permission.CAMERA))
                        } else {
                            skipToAppDetail()
                        }
                    }
                ).showPopupWindow()
            }
        )
    }

    @PreventQuickOnClick(R.id.wifiBy_btn)
    fun onClickWifiBy() {
        skipToConfigGuide(DeviceNetType.WIFI)
    }

    @PreventQuickOnClick(R.id.bleBy_btn)
    fun onClickBleBy() {
        // SDK above 30 means Android 12 (API 31) or later, which takes the separate LqAndroid12
        // guide route.
        if (Build.VERSION.SDK_INT > 30) {
            skipToConfigGuideLqAndroid12(DeviceNetType.BLE)
        } else {
            skipToConfigGuide(DeviceNetType.BLE)
        }
    }

    @OnClick(R.id.add_device_bottom)
    fun onClickBottom() {
        // Passes whatever list the view model currently holds, which may be null, and uses the
        // same API 31 split as onClickBleBy.
        if (Build.VERSION.SDK_INT > 30) {
            skipToScanLqAndroid12(getMainVM().scanDeviceList.value)
        } else {
            skipToScan(getMainVM().scanDeviceList.value)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ripple along with the view so the animation does not keep running on a
        // detached layout.
        uiRippleBackground.stopRippleAnimation()
    }

}
