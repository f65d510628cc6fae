/*
 * Debug dialog that takes a MAC address, a page id and a BLE name, saves them in the default MMKV
 * store, and opens an mPaaS page bound to a BleThirdDevice. onViewCreated restores the last saved
 * entries. onConfirm saves the entries and then either opens the page at once, or first connects
 * over BleHelper.ble when the checkbox is ticked and the device is not connected. In the second
 * case the connection callback finishes the job. onDestroy removes that callback from the BLE
 * layer.
 */
package com.mivirix.app.ui.page.alert.debug

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.oupespower.app.R
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.mpaas.BleThirdMpaas
import com.mivirix.app.lib.mpaas.ScanBleThirdMpaas
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.common.utils.tryCatch
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mivirix.net.lan.ble.BleHelper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@LayoutId(R.layout.dialog_mpaas_ble_debug)
class MpaasBleDebugDialog(private val fragment: BaseFragment) : BaseDialog(fragment) {

    @BindView(R.id.mpaas_mac)
    lateinit var mpaas_mac: EditText

    @BindView(R.id.mpaas_url)
    lateinit var mpaas_url: EditText

    @BindView(R.id.mpaas_ble_name)
    lateinit var mpaas_ble_name: EditText

    @BindView(R.id.open_type_cb)
    lateinit var open_type_cb: CheckBox

    var boardcast: String =
        "0201060502E0FFE7FE0BFFB13788A0C0230401149F0B084C45442D323130353331"//测试广播包

    /**
     * Connection listener used by onConfirm. It acts only when the device reports connected, and
     * it reads the MAC and page id fields again at that moment, so any edits made after confirming
     * are what gets used.
     */
    val callback: BleConnectCallback<BleDevice> = object : BleConnectCallback<BleDevice>() {

        override fun onConnectionChanged(device: BleDevice?) {
            if (device?.isConnected() == true) {
                // The work is launched on the main dispatcher because it reads EditText contents
                // and calls dismiss, which both belong on the UI thread.
                GlobalScope.launch(Dispatchers.Main) {
                    tryCatch {
                        val bleThirdDevice = BleThirdDevice()
                        bleThirdDevice.deviceId = "63100651aabbccdd2230"
                        bleThirdDevice.macAddress = device?.bleAddress
                        val mac = mpaas_mac.text.toString().trim()
                        val url = mpaas_url.text.toString().trim()
                        bleThirdDevice.macAddress = mac
                        // One specific id value opens the scan page instead of the device-bound
                        // page. onConfirm applies the same branch.
                        if (url == "2021122217350063") {
                            ScanBleThirdMpaas().open()
                        } else {
                            BleThirdMpaas(bleThirdDevice).open(url)
                        }
                        dismiss()
                    }
                }
            }
        }

    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        mpaas_mac?.setText(MMKV.defaultMMKV()?.getString("debug_mpaas_mac", ""))
        mpaas_url?.setText(MMKV.defaultMMKV()?.getString("debug_mpaas_url", "2021121815080062"))
        mpaas_ble_name?.setText(MMKV.defaultMMKV()?.getString("debug_mpaas_ble_name", "LED_210531"))
        // The saved flag falls back to the checkbox's current state. If defaultMMKV returns null,
        // the comparison with true leaves the box unchecked.
        open_type_cb.isChecked =
            MMKV.defaultMMKV()?.getBoolean("debug_mpaas_isCheck", open_type_cb.isChecked) == true
    }

    @OnClick(2131298129)
    fun onConfirm() {
        val mac = mpaas_mac.text.toString().trim()
        val url = mpaas_url.text.toString().trim()
        val name = mpaas_ble_name.text.toString().trim()
        // All three trimmed fields must be non-blank. Otherwise a toast is shown and nothing is
        // saved or opened.
        if (mac.isNotBlank() == true && url.isNotBlank() == true && name.isNotBlank() == true) {
            MMKV.defaultMMKV()?.putBoolean("debug_mpaas_isCheck", open_type_cb.isChecked)
            MMKV.defaultMMKV()?.putString("debug_mpaas_mac", mac)
            MMKV.defaultMMKV()?.putString("debug_mpaas_url", url)
            MMKV.defaultMMKV()?.putString("debug_mpaas_ble_name", name)
            val mBleDevice: BleDevice? = BleHelper.ble.getBleDevice(mac)
            // The state codes are 1 for connected, 3 for connecting, and 2 for anything else. For
            // example, an unknown MAC gives a null device, both checks fail, and the state stays
            // 2.
            var connectState = 2
            if (mBleDevice?.isConnected() == true) {
                connectState = 1
            } else if (mBleDevice?.isConnecting() == true) {
                connectState = 3//连接中
            }

            val bleThirdDevice = BleThirdDevice()
            bleThirdDevice.deviceId = "63100651aabbccdd2230"
            bleThirdDevice.macAddress = mac
            // A connect call is still issued in state 3 (connecting), because only state 1 skips
            // it. In the connect branch the dialog stays open until the callback dismisses it.
            if (open_type_cb.isChecked && connectState != 1) {
                BleHelper.ble.connect(
                    mac, callback
                )
            } else {
                if (url == "2021122217350063") {
                    ScanBleThirdMpaas().open()
                } else {
                    BleThirdMpaas(bleThirdDevice).open(url)
                }
                dismiss()
            }
        } else {
            ToastUtils.show("不能为空")
        }
    }

    @OnClick(2131298127)
    fun onCancel() {
        dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops a later connection event from reading fields and dismissing a dialog
        // that is already destroyed.
        BleHelper.ble.cancelCallback(callback)
    }
}
