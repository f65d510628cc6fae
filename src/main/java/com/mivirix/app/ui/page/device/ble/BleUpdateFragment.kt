/*
 * Shows the firmware update on offer for one BLE device and runs the over-the-air update for it.
 * On lazy load it finds the device again by its saved id, fetches the firmware info and fills the
 * info panel. Confirming downloads the file, drops the app's own BLE link and hands the file to
 * BleManager, which reports back through mOtaCallback. The callback moves the progress bar,
 * reports the new version to the server when the update stops, and shows success or failure.
 * IsCompletePopupShow, set when the view is destroyed, stops later callbacks from showing dialogs
 * or changing reconnect addresses.
 */
package com.mivirix.app.ui.page.device.ble

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.util.BluetoothUtil
import com.jieli.jl_bt_ota.util.CHexConver
import com.jieli.jl_bt_ota.util.PreferencesHelper
import com.mivirix.app.lib.http.pojo.FirmwareVersionInfoPo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.AlertDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.common.utils.BgHandler
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.ota.jieli.otanew.BleEventCallback
import com.mivirix.net.lan.ble.ota.jieli.otanew.BleManager
import com.mivirix.net.lan.ble.ota.jieli.otanew.OTAManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rxhttp.toDownload
import rxhttp.wrapper.param.RxHttp

@LayoutId(R.layout.fragment_ble_update)
class BleUpdateFragment() : BaseFragment() {
    /**
     * Set by the secondary constructor or restored in onLazyLoad from the saved id; the
     * isInitialized checks elsewhere guard reads before either has happened.
     */
    lateinit var device:SingleBleDevice
    @BindView(R.id.update_info)
    lateinit var uiInfoCon: ViewGroup

    @BindView(R.id.ble_update_version)
    lateinit var uiVersion: TextView

    @BindView(R.id.ble_update_size)
    lateinit var uiSize: TextView

    @BindView(R.id.ble_update_desc)
    lateinit var uiDesc: TextView

    /**
     * Stays null until the fetch in onLazyLoad succeeds; the download, onStopOTA and
     * showUpdateSuccess all read it.
     */
    var firmwareVersionInfoPo: FirmwareVersionInfoPo? = null

    @BindView(R.id.update_progress)
    lateinit var uiProgressCon:ViewGroup

    @BindView(R.id.update_progress_tv)
    lateinit var uiProgressTv: TextView

    @BindView(R.id.update_progress_seekbar)
    lateinit var uiProgress: ProgressBar

    @BindView(R.id.update_progress_version)
    lateinit var uiProgressVersion: TextView

    @BindView(R.id.update_progress_warn)
    lateinit var uiProgressWarn: TextView



    /**
     * Android recreates fragments through the no-argument constructor, which loses this device;
     * the id saved in onSaveInstanceState covers that case.
     */
    constructor(device: SingleBleDevice) : this() {
        this.device = device
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the device was never restored, the previously saved id is written again so it
        // survives repeated recreation.
        outState.putString("deviceId",if (::device.isInitialized) device.deviceId else instanceState?.getString("deviceId"))
    }

    val progressLv = MutableLiveData<Int>()
    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.let {
            DeviceManage.findDeviceById(it.getString("deviceId")).let {
                // A found device that is not a SingleBleDevice is ignored, as if none were found.
                if (it != null && it is SingleBleDevice) {
                    device = it
                }
            }
        }
        // A saved id that no known device has leaves no device to show, so the page closes.
        if (!::device.isInitialized) {
            activity?.finish()
            return
        }
        setHeadCommonTvHeadEvent(getString(R.string.wifi_update_fragment_title), null)
        rxLifeScope.launch({
            val firmwareVersionInfoPo =
                repository.getFirmwareVerInfo(device.produceId!!).await()
            uiVersion.setText(
                String.format(
                    getString(R.string.wifi_update_fragment_text2),
                    firmwareVersionInfoPo.firmwareVersion
                )
            )
            // The byte count is divided by 1024, so a fileSize of 204800 shows as "200.00kb".
            uiSize.setText(String.format("%.2fkb",firmwareVersionInfoPo.fileSize.toFloat()/1024))
            // A null or blank description falls back to the default text.
            uiDesc.setText(if(firmwareVersionInfoPo.desc?.isBlank()==false) firmwareVersionInfoPo.desc else getString(R.string.wifi_update_fragment_text4))

            this@BleUpdateFragment.firmwareVersionInfoPo = firmwareVersionInfoPo

            uiProgressVersion.setText(
                String.format(
                    getString(R.string.app_text129),
                    firmwareVersionInfoPo.firmwareVersion
                )
            )
            Unit
        }, {
            it.printStackTrace()
            showUpdateFail()
        },{
            showLoadingDialog()
        },{
            hideLoadingDialog()
        })

    }

    val mBleEventCallback = object :BleEventCallback(){
        override fun onBleConnection(device: BluetoothDevice?, status: Int) {
            // Keeps the BLE connection status as converted by OTAManager.
            mConnStatus = OTAManager.changeConnectStatus(status)
        }
    }
    internal var mConnStatus = 0
    private var mPkgSize = 0
    var IsCompletePopupShow = false
    private val mOtaCallback: IUpgradeCallback = object : IUpgradeCallback {
        override fun onStartOTA() {
            Log.e("JL_OTA", "onStartOTA:onStartOTA ")
        }

        override fun onProgress(type: Int, progress: Float) {
            // Rounds to the nearest whole percent: 42.6 becomes 43.1, then 43.
            var progress1=(progress+0.5).toInt()
            (firmwareVersionInfoPo?.fileSize?.toFloat()?.div(1000))?.let {
            }
            // Views are only touched on the main dispatcher.
            viewScope.launch(Dispatchers.Main) {
                uiProgress.setProgress(progress1)
                uiProgressTv.setText("${progress1}% / 100%")
            }
        }

        override fun onStopOTA() {
            viewScope.launch(Dispatchers.Main) {
                // Tells the server the device now runs the downloaded version; the request runs in
                // the lifecycle scope.
                rxLifeScope.launch {
                    repository.toUpdateFirmwareVerInfo(device.deviceId!!,firmwareVersionInfoPo!!.firmwareVersion!!).await()
                }
            }
            device.isOtaing = false
            // The device is released and scanning restarts so the app can find it again after the
            // update.
            BleHelper.getBle().disconnect(device.bleDevice)
            BleHelper.startScan()
            // Once the view is destroyed, no success dialog is shown.
            if(!IsCompletePopupShow){
                firmwareVersionInfoPo?.firmwareVersion?.let {
                    device.firmwareVersion = it
                }
                showUpdateSuccess()
            }
        }

        override fun onCancelOTA() {

        }

        override fun onError(baseError: BaseError) {
            // Clears the updating flag and brings back the info panel so the user can try again.
            device.isOtaing = false
            viewScope.launch(Dispatchers.Main) {
                uiProgressCon.visibility = View.GONE
                uiInfoCon.visibility = View.VISIBLE
                showUpdateFail()
            }
        }

        override fun onNeedReconnect(devAddr: String) {
            // After the view is destroyed, reconnect requests are ignored here.
            if (!IsCompletePopupShow){
                val sp = PreferencesHelper.getSharedPreferences(activity)
                val useCustomReconnectWay = sp.getBoolean("use_custom_reconnect_way", false)
                // When the preference is off, no reconnect address is set here.
                if (useCustomReconnectWay) {
                    // Reconnect address is the device address with its last byte incremented
                    val macArray: ByteArray = BluetoothUtil.addressCovertToByteArray(devAddr)
                    // For example, an address ending in 1A gives a reconnect address ending in 1B.
                    val lastByte = CHexConver.byteToInt(macArray[macArray.size - 1]) + 1
                    macArray[macArray.size - 1] = CHexConver.intToByte(lastByte)
                    val newMacAddress = BluetoothUtil.hexDataCovetToAddress(macArray)
                    OTAManager.getInstance().setReconnectAddr(newMacAddress)
                    // OTAManager gets the incremented address while BleManager keeps the original
                    // one.
                    BleManager.getInstance().setReconnectDevAddr(devAddr)
                }
            }
        }
    }
    @PreventQuickOnClick(R.id.update_confirm)
    fun onClickConfirm(){
        ComfirmDialog(
            context,
            leftText = getString(R.string.wifi_update_fragment_text3),
            rightText = getString(R.string.app_text1040),
            dialogContent = getString(R.string.wifi_update_fragment_text1),
            rightClick = {
                val cacheDir = context?.externalCacheDir?.absolutePath
                val updatePath = "${cacheDir}/update"
                rxLifeScope.launch({
                    // The file goes to the update path under the external cache before any BLE
                    // change, so a failed download leaves the link as it was.
                    val file = RxHttp.get(firmwareVersionInfoPo?.downloadUrl).toDownload(updatePath).await()
                    uiInfoCon.visibility = View.GONE
                    uiProgressCon.visibility = View.VISIBLE
                    // The app's BleHelper link is dropped before BleManager starts the update on
                    // the same address.
                    BleHelper.getBle().disconnect(device.bleDevice)
                    BleManager.getInstance().registerBleEventCallback(mBleEventCallback)
                    BleManager.getInstance().StartJlOta(device.bleDevice?.bleAddress,file,mOtaCallback)
                },{
                    it.printStackTrace()
                    showUpdateFail()
                },{
                    // Cancelling the loading dialog closes the whole page, not just the download.
                    showLoadingDialog(
                        cancel = {
                            activity?.finish()
                        }
                    )
                },{
                    hideLoadingDialog()
                })
            }).showPopupWindow()
    }
    /**
     * Sets the new version on the device again, because onStopOTA skips that when only the
     * null-safe path ran.
     */
    fun showUpdateSuccess(){
        firmwareVersionInfoPo?.let {
            device.firmwareVersion = it.firmwareVersion
        }
        AlertDialog(context,dialogContent = getString(R.string.app_text130), rightText = getString(R.string.app_text131),
            btnClick = {
                activity?.finish()
            }).apply {
            // Back and outside taps are blocked, so the button, which finishes the activity, is
            // the only way out.
            backPressEnable = false
            outSideDismiss = false
        }.showPopupWindow()
    }
    fun showUpdateFail(){
        // The empty click handler only closes the dialog and leaves the page open.
        AlertDialog(context,dialogContent = getString(R.string.app_text132), btnClick = {}).showPopupWindow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops callbacks that arrive after this point from showing dialogs or changing reconnect
        // addresses.
        IsCompletePopupShow = true
        // An update still marked as running when the view goes away is abandoned: the link is
        // dropped and reopened.
        if(::device.isInitialized && device.isOtaing){
            device.isOtaing = false
            BleHelper.getBle().disconnect(device.bleDevice)
            // The reconnect runs one second later on the background handler, after the disconnect.
            BgHandler.handler.postDelayed({
                BleHelper.connect(device.macAddress)
            },1000)
        }
    }

}
