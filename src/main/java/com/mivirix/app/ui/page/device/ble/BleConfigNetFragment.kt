/*
 * Provisions a list of scanned BLE devices one after another under a 120-second countdown, showing
 * progress through three step indicators. On lazy load every device goes into a wait list,
 * Wi-Fi+BLE devices get a status listener, scanning stops and startConfigNet runs the sequence.
 * For each device the sequence connects, reads its info with cmd 0, sends two configuration
 * commands and waits for a cmd 1 reply. It then either moves a Wi-Fi+BLE device to a Wi-Fi wait
 * list, or binds a single BLE device on the server or stores it locally. The run ends through fail
 * or success, and skipFlag lets only the first of these navigate; onDestroy releases BLE state.
 */
package com.mivirix.app.ui.page.device.ble

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.DeviceInfoPo
import com.mivirix.app.lib.repository.addLocalDevice
import com.mivirix.app.lib.repository.getLocalDevice
import com.mivirix.app.lib.repository.rmSyncBleDeviceOffline
import com.mivirix.app.lib.repository.cache.LocalDevicePo
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.setFakeBoldText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CircleLoading2View
import com.mivirix.app.ui.page.alert.ConfigNetBackTipDialog
import com.mivirix.app.ui.page.device.ConfigNetSuccessFragment
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.getResColor
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.setDeviceId
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.pojo.BleCmd0Result
import com.mivirix.net.lan.ble.pojo.BleCmd12Result
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.net.lan.ble.pojo.BlePackage
import com.mivirix.net.utils.KeyUtils
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rxhttp.onErrorReturn


/**
 * Takes the parsed scan packages to provision and optional Wi-Fi credentials; a null wifiInfo
 * makes the Wi-Fi+BLE path send empty ssid, password and bssid.
 */
@Deprecated("旧配网实现,丢弃")
@LayoutId(R.layout.fragment_ble_config_net)
class BleConfigNetFragment(private val configNetDevice: List<BleScanPkgParser>, private val wifiInfo: WifiInfo? = null) : BaseVmFragment() {

    @BindView(R.id.config_tip_tv)
    lateinit var uiConfigTip: TextView

    @BindView(R.id.discovery_device_finish_tv)
    lateinit var uiFinishTv: TextView

    @BindView(R.id.discovery_device_down_tv)
    lateinit var uiDownTv: TextView

    @BindView(R.id.discovery_device_count)
    lateinit var uiDeviceCount: TextView

    @BindView(R.id.config_loading)
    lateinit var uiConfigLoading: CircleLoading2View

    @BindView(R.id.discovery_device_init_tv)
    lateinit var uiInitTv: TextView
    @BindView(R.id.discovery_device_send_data_check)
    lateinit var uiSendDataCheck: ImageView
    @BindView(R.id.discovery_device_init_check)
    lateinit var uiInitCheck: ImageView

    @BindView(R.id.discovery_device_send_data_tv)
    lateinit var uiSendDataTv: TextView


    /**
     * The three step flags are set to false in initObverse, whose observers restyle the matching
     * rows; toConfigNet and toAddSingleBleDevice set them to true.
     */
    internal val sendDataLiveData: MutableLiveData<Boolean> = MutableLiveData()
    internal val connectLiveData: MutableLiveData<Boolean> = MutableLiveData()


    internal val finishLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Seconds left on the countdown; its starting value also sets the timer length, 120 * 1000 ms,
     * and onTick decrements it instead of reading millisUntilFinished.
     */
    private var currentTickCount = 120

    /**
     * A device starts in the wait list and moves to the success list when toConfigNet returns a
     * nonzero result; devices left waiting are reported as unsuccessful.
     */
    private val configNetSuccessDevices = mutableListOf<BleScanPkgParser>()
    private val configNetWaitDevices = mutableListOf<BleScanPkgParser>()

    private var tipDialog: ConfigNetBackTipDialog? = null

    /**
     * Set by the first call to fail or success, so later triggers (timer end, a device status
     * code, end of the loop) do not navigate a second time.
     */
    private var skipFlag = false

    /**
     * Seconds since the epoch; fail multiplies it by 1000, so the result page gets milliseconds
     * with the sub-second part dropped.
     */
    private val openFragmentTime = System.currentTimeMillis() / 1000

    /**
     * Wi-Fi+BLE devices whose configuration data was acknowledged; fail counts them as
     * unsuccessful even though they also sit in the success list.
     */
    private val configNetWaitWifiDevices = mutableListOf<BleScanPkgParser>()

    /**
     * Cmd 0 replies keyed by device id, filled in toConnectDevice; toAddSingleBleDevice reads
     * softwareVersion from them, which is null when no reply arrived.
     */
    private val configDeviceNetInfos: MutableMap<String, BleCmd0Result> = mutableMapOf()

    /**
     * Per device id, strings of the form "millis:status:data" from cmd 12 reports, handed to the
     * result page by fail.
     */
    private val deviceStatusFaqRecords: MutableMap<String, MutableList<String>> = mutableMapOf()

    /**
     * Per device id, the second configuration command sent to a Wi-Fi+BLE device, handed to the
     * result page.
     */
    private val configDataRecords: MutableMap<String, String> = mutableMapOf()

    private val appStatusFaqRecords: MutableMap<String, MutableList<String>> = mutableMapOf()

    private var compareTimes = mutableMapOf<String, Int>()

    /**
     * Cmd 12 status values that end the run at once through fail(status), but only when exactly
     * one device is being configured.
     */
    val failStatusCode = arrayOf(
        0x0c,
        0x0d,
        0xff,
        0xfe,
        0xee,
        0xed,
        0xec,
        0xdf,
        0xde,
        0xdd
    )

    private val countDownTimer: CountDownTimer = object : CountDownTimer(currentTickCount * 1000L, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--

            if (currentTickCount <= 80) {
                uiConfigTip.visibility = View.VISIBLE
            }

            updateText()
        }

        // Forces the display to zero, then ends the run, so every device still waiting is reported
        // as unsuccessful.
        override fun onFinish() {
            uiDownTv.text = "00:00"
            fail()
        }

    }

    /**
     * Order matters: observers are attached before any flag is set to true, the wait list is
     * filled before startConfigNet reads it, and status listeners exist before data is sent.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        setHeadCommonTvHeadEvent(null, null, onBackClick = {
            backCallback()
        })

        updateText()
        initObverse()

        uiConfigLoading.setCurrentProgress(80)
        uiConfigLoading.startAnim(lifecycle)

        countDownTimer.start()

        configNetWaitDevices.addAll(configNetDevice)

        configNetDevice.forEach {
            if (it.deviceNetType == DeviceNetType.WIFI_BLE) {
                NetApi.addUnBindDeviceCmdResultListener(lifecycle, it.deviceMacByAndroid, bleStatusListener)
            }
        }

        BleHelper.startConfigNet(lifecycle)

        val connectedDevices = BleHelper.ble.connectedDevices
        // Makes room for the new connections: 4 connected plus 3 to configure is 7, more than 6,
        // so all are dropped first. A null list counts as 0.
        if ((connectedDevices?.size ?: 0) + configNetDevice.size > 6) {
            BleHelper.ble.disconnectAll()
        }

        BleHelper.stopScan()

        startConfigNet()
    }

    /**
     * Handles only cmd 12 and ignores a null cmd. It records each status, and with a single device
     * a status in failStatusCode ends the run; fail is moved onto the UI thread because it touches
     * views and navigates.
     */
    private val bleStatusListener: (Int, BleCmdResult, Device) -> Unit = invoke@{ _, result, device ->
        val cmd = result.cmd ?: return@invoke
        when (cmd) {
            12 -> {
                if (result is BleCmd12Result) {
                    result.status?.let {
                        val dateStr = "${System.currentTimeMillis()}:${it}:${result.data}"
                        recordDeviceStatusInfo(device.deviceId, dateStr)
                    }

                    if (configNetDevice.size == 1) {
                        if (failStatusCode.contains(result.status)) {
                            activity?.runOnUiThread {
                                fail(result.status)
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Works through a toList snapshot because the wait list is changed on Main during the loop. A
     * nonzero result moves the device to the success list and shows the count, e.g. "1/3". A
     * result of 0 leaves the device waiting.
     */
    private fun startConfigNet() {
        rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                configNetWaitDevices.toList().forEach { pkg ->
                    val configResult = toConfigNet(pkg)
                    if (configResult != 0) {
                        withContext(Dispatchers.Main) {
                            configNetWaitDevices.remove(pkg)
                            configNetSuccessDevices.add(pkg)
                            uiDeviceCount.text = "${configNetSuccessDevices.size}/${configNetDevice.size}"
                        }
                    }
                }
            }
            // With no Wi-Fi+BLE device left to report its status, the run ends now with the result page.
            if (configNetWaitWifiDevices.isEmpty()) fail()
        }
    }

    /**
     * Returns 0 when connecting or sending fails, and otherwise the add step's result: 3 for the
     * Wi-Fi hand-off, 1 when bound on the server, 2 when stored locally, 0 otherwise.
     */
    private suspend inline fun toConfigNet(parse: BleScanPkgParser): Int {

        val connectDevice = toConnectDevice(parse) ?: return 0

        connectDevice.setDeviceId(parse.deviceId)

        withContext(Dispatchers.Main) {
            uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_loading)
            uiSendDataTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
            uiSendDataTv.setFakeBoldText(true)
        }

        // Single BLE devices and Wi-Fi+BLE devices use different key generators; the same key goes
        // into the configuration data and the binding request.
        val deviceKey = if (parse.deviceNetType == DeviceNetType.BLE) {
            KeyUtils.createDeviceKey()
        } else {
            KeyUtils.createWifiBleDeviceKey()
        }

        val sendDataSuccess = toSendConfigNetData(deviceKey, parse, connectDevice)

        if (!sendDataSuccess) {
            return 0
        }

        withContext(Dispatchers.Main) {
            sendDataLiveData.postValue(true)
            uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
            uiInitCheck.setImageResource(R.mipmap.app_check_flag25_loading)
            uiInitTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
            uiInitTv.setFakeBoldText(true)
            uiSendDataTv.setFakeBoldText(false)
        }

        // Every type other than BLE takes the Wi-Fi path; toSendConfigNetData sends nothing for
        // types other than WIFI_BLE, so those devices return 0 earlier unless a cmd 1 reply
        // arrives.
        return if (parse.deviceNetType != DeviceNetType.BLE) {

            toAddWifiBleDevice(deviceKey, parse)

        } else {

            toAddSingleBleDevice(deviceKey, parse)
        }

    }

    /**
     * Only queues the device on Main and returns 3; completion is left to the Wi-Fi status
     * reports, and fail treats the device as unsuccessful.
     */
    private suspend fun toAddWifiBleDevice(deviceKey: String, parse: BleScanPkgParser) :Int {
        withContext(Dispatchers.Main) {
            configNetWaitWifiDevices.add(parse)
        }
        return 3
    }

    /**
     * Asks the repository to bind using the device id, the key, the product id, the cmd 0 software
     * version and extra JSON with the colon-free MAC; an error becomes an empty JSONObject, so
     * device_id does not match and the local fallback runs.
     */
    private suspend fun toAddSingleBleDevice(deviceKey: String, parse: BleScanPkgParser) : Int {

        val parentDevice = getRepository().toAddBindDevice(
            parse.deviceId, deviceKey, parse.productId, configDeviceNetInfos[parse.deviceId]?.softwareVersion, JSONObject().fluentPut("bt_mac", parse.deviceMacByAndroid.replace(":", "")).fluentPut("adder", "app")).onErrorReturn { JSONObject() }.await()

        // A matching device_id means the server bound the device, so the last two steps are marked
        // done and 1 is returned.
        if (parentDevice.getString("device_id") == parse.deviceId) {

            withContext(Dispatchers.Main) {
                connectLiveData.value = true
                finishLiveData.value = true
            }

            return 1
        } else {

            if (parse.deviceNetType == DeviceNetType.BLE) {
                /*注意，注意，注意，注意，注意，
                * 这里>>>插入本地设备<<<
                * 注意，注意，注意，注意，注意，*/
                val deviceModel = DeviceModelManage.getDeviceModelByPid(parse.productId)?.deviceModelName
                // Model name plus the MAC tail, lowercased: "AA:BB:CC:DD:EE:FF" becomes
                // "AABBCCDDEEFF", then substring(8) gives "eeff".
                val deviceName = deviceModel + parse.deviceMacByAndroid.replace(":", "").substring(8).lowercase()

                val mpass = DeviceModelManage.getDeviceModelByPid(parse.productId)?.mpass
                // The first field is the current time in seconds, cast to Int.
                val po = LocalDevicePo(
                    (System.currentTimeMillis() / 1000).toInt(),
                    parse.deviceId,
                    deviceKey,
                    deviceName,
                    parse.productId,
                    parse.deviceMacByAndroid,
                    mpass
                )
                getRepository().addLocalDevice(po)

                // Reads the stored record back and registers it with DeviceManage only if found; 2
                // is returned either way.
                val localDevice = getRepository().getLocalDevice(po.deviceId)
                if (localDevice != null) {
                    val bleDevice = localDevice.toBleDevice()
                    DeviceManage.addLocalDevice(bleDevice)
                }

                return 2
            }

            return 0
        }
    }

    /**
     * Returns true only if a cmd 1 reply arrives. Two commands go out 30 ms apart, the first with
     * the domain and the second without. It then polls every 500 ms until a reply, a disconnect or
     * 8 s, and removes its listener whatever the outcome. The one-element array lets the listener
     * lambda change the result.
     */
    private suspend fun toSendConfigNetData(deviceKey: String, pkg: BleScanPkgParser, device: BleDevice): Boolean {

        val sendDataResult = intArrayOf(-1)

        val cmdResultListener: (Int, BleCmdResult, Device) -> Unit = { _, result, _ ->
            if (result.cmd == 1) {
                sendDataResult[0] = 0
            }
        }

        NetApi.addUnBindDeviceCmdResultListener(lifecycle, pkg.deviceMacByAndroid, cmdResultListener)

        // Gets the first label of the configured host; the token comes from AppParams.
        val configNetDomain = getConfigDomain()
        val token = AppParams.token

        when (pkg.deviceNetType) {
            DeviceNetType.WIFI_BLE -> {
                val wifiBleDevice = WifiBleDevice()
                val ssid = wifiInfo?.ssid ?: ""
                val pwd = wifiInfo?.pwd ?: ""
                val bssid = wifiInfo?.bssid ?: ""

                val sendDataCmd1 = wifiBleDevice.getBleToDeviceSendConfigNetInfoCmd1(token, ssid, pwd, bssid, deviceKey = deviceKey, domain = configNetDomain)
                val sendDataPackages = wifiBleDevice.reqCmdToBlePkg(sendDataCmd1)

                if (sendDataPackages != null) {
                    NetApi.bleSender?.sendMessage(BleLockMessage(sendDataPackages, device, 1))
                }

                delay(30L)

                val sendDataCmd2 = wifiBleDevice.getBleToDeviceSendConfigNetInfoCmd1(token, ssid, pwd, bssid, deviceKey = deviceKey)
                configDataRecords[pkg.deviceId] = sendDataCmd2
                val sendDataPackages2 = wifiBleDevice.reqCmdToBlePkg(sendDataCmd2)

                if (sendDataPackages2 != null) {
                    NetApi.bleSender?.sendMessage(BleLockMessage(sendDataPackages2, device, 1))
                }
            }
            DeviceNetType.BLE -> {
                val singleDevice = SingleBleDevice()
                val sendDataCmd1 = singleDevice.getBleToDeviceSendConfigNetInfoCmd1(token, deviceKey = deviceKey, domain = configNetDomain)
                val sendDataPackages = singleDevice.reqCmdToBlePkg(sendDataCmd1)

                if (sendDataPackages != null) {
                    NetApi.bleSender?.sendMessage(BleLockMessage(sendDataPackages, device, 1))
                }

                delay(30L)

                val sendDataCmd2 = singleDevice.getBleToDeviceSendConfigNetInfoCmd1(token, deviceKey = deviceKey)
                val sendDataPackages2 = singleDevice.reqCmdToBlePkg(sendDataCmd2)

                if (sendDataPackages2 != null) {
                    NetApi.bleSender?.sendMessage(BleLockMessage(sendDataPackages2, device, 1))
                }

            }
            else -> {

            }
        }

        //等待配网结果
        val tickTime = System.currentTimeMillis()
        // Stops on the cmd 1 reply, on a disconnect, or after 8 s.
        while (sendDataResult[0] != 0 && device.isConnected && (System.currentTimeMillis() - tickTime < 8000L)) {
            delay(500L)
        }

        NetApi.rmUnBindDeviceCmdResultListener(pkg.deviceMacByAndroid, cmdResultListener)

        return sendDataResult[0] == 0
    }

    /**
     * Returns null when the device is not connected after waiting up to DEVICE_RECONNECT_TIMEOUT.
     * Otherwise it resends the cmd 0 query every second for up to 6 s until a BleCmd0Result
     * arrives. The device is returned even if no reply came.
     */
    private suspend fun toConnectDevice(parser: BleScanPkgParser): BleDevice? {

        if (!BleHelper.isConnect(parser.deviceMacByAndroid)) {
            BleHelper.ble.connect(parser.deviceMacByAndroid, null)

            val tickCount = System.currentTimeMillis()
            while (!BleHelper.isConnect(parser.deviceMacByAndroid) && System.currentTimeMillis() - tickCount < BleConstant.DEVICE_RECONNECT_TIMEOUT) {
                delay(500L)
            }
        }

        val bleDevice = BleHelper.ble.getBleDevice(parser.deviceMacByAndroid) ?: return null

        if (!bleDevice.isConnected) {
            return null
        }

        val isFinish = booleanArrayOf(false)

        val cmdResultListener: (Int, BleCmdResult, Device) -> Unit = { _, result, _ ->
            if (result is BleCmd0Result) {
                configDeviceNetInfos[parser.deviceId] = result
                isFinish[0] = true
            }
        }

        NetApi.addUnBindDeviceCmdResultListener(lifecycle, parser.deviceMacByAndroid, cmdResultListener)

        val tickCount = System.currentTimeMillis()

        while (!isFinish[0] && (System.currentTimeMillis() - tickCount) < 6000L) {
            //发送协议
            /**
             * 读取设备信息
             */
            NetApi.bleSender?.sendMessage(
                BleLockMessage(
                    BlePackage.reqCmdToPkg(
                        SingleBleDevice().getBleToDeviceSearchDeviceInfoCmd0(),
                        version = parser.deviceProtocol
                    ),
                    bleDevice
                )
            )

            delay(1000)
        }

        NetApi.rmUnBindDeviceCmdResultListener(parser.deviceMacByAndroid, cmdResultListener)

        return bleDevice
    }

    /**
     * Creates the list for a device id on first use, then appends; a null id or null value is
     * ignored.
     */
    private fun recordAppRequestInfo(deviceId: String?, requestDate: String?) {
        deviceId ?: return
        requestDate ?: return

        appStatusFaqRecords[deviceId] = appStatusFaqRecords[deviceId] ?: mutableListOf()
        appStatusFaqRecords[deviceId]?.add(requestDate)
    }

    /**
     * Same pattern as recordAppRequestInfo: the list is created on first use, and a null id or
     * null value is ignored.
     */
    private fun recordDeviceStatusInfo(deviceId: String?, recordData: String?) {
        deviceId ?: return
        recordData ?: return

        deviceStatusFaqRecords[deviceId] = deviceStatusFaqRecords[deviceId] ?: mutableListOf()
        deviceStatusFaqRecords[deviceId]?.add(recordData)
    }

    private fun getConfigDomain(): String {
        val tmpUri = URI.create(HttpConfig.DOHOME_DOMAIN)
        val host = tmpUri.host
        return host.substring(0, host.indexOf("."))
    }

    /**
     * Resets all three flags to false first so every row starts unselected; the observers are tied
     * to this fragment's lifecycle.
     */
    fun initObverse() {

        sendDataLiveData.value = false
        connectLiveData.value = false
        finishLiveData.value = false

        sendDataLiveData.observe(this) { result ->
            if (result) {
                uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiSendDataTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                uiSendDataTv.setFakeBoldText(true)
            } else {
                uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiSendDataTv.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                uiSendDataTv.setFakeBoldText(false)
            }
        }

        connectLiveData.observe(this) { result ->
            if (result) {
                uiInitCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiInitTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                uiInitTv.setFakeBoldText(true)
            } else {
                uiInitCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiInitTv.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                uiInitTv.setFakeBoldText(false)
            }
        }

        finishLiveData.observe(this) { result ->
            if (result) {
                uiFinishTv.setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                uiFinishTv.setFakeBoldText(true)
            } else {
                uiFinishTv.setTextColor(getResColor(R.color.cozylife_theme_black_commontext_757575))
                uiFinishTv.setFakeBoldText(false)
            }
        }
    }

    /**
     * The success list keeps devices not in the Wi-Fi wait list, so only single BLE devices count.
     * Example: 2 BLE done, 1 Wi-Fi+BLE handed off, 1 failed gives 2 successful and 2 unsuccessful.
     * It also refreshes the user device list and stops the timer.
     */
    private fun fail(errorCode: Int? = null) {
        if (!skipFlag) {
            skipFlag = true

            getMainVM().updateUserDeviceList {

            }

            countDownTimer.cancel()

            val successDevice = configNetSuccessDevices.filterNot {
                it.deviceNetType != DeviceNetType.BLE && configNetWaitWifiDevices.contains(it)
            }.toMutableList()

            val unSuccessDevice: MutableList<BleScanPkgParser> = mutableListOf()
            unSuccessDevice.addAll(configNetWaitDevices)
            unSuccessDevice.addAll(configNetWaitWifiDevices)

            skipToFragment(BleConfigNetFail2Fragment(successDevice, unSuccessDevice, wifiInfo, deviceStatusFaqRecords, appStatusFaqRecords, configDataRecords, openFragmentTime * 1000, errorCode), MainActivity::class.java)
        }
    }
    /**
     * Removes the cached offline BLE record for the device before opening the success page;
     * deviceId must be non-null.
     */
    private fun success(deviceInfoPo: DeviceInfoPo) {
        if (!skipFlag) {
            skipFlag = true
            countDownTimer.cancel()
            //隐藏添加之前缓存的设备
            getRepository().rmSyncBleDeviceOffline(deviceInfoPo.deviceId!!)

            skipToFragment(ConfigNetSuccessFragment(deviceInfoPo), MainActivity::class.java)

        }
    }

    /**
     * Formats the remaining seconds as minutes and seconds, e.g. 95 becomes "01:35".
     */
    private fun updateText() {
        val minute = currentTickCount / 60
        val second = currentTickCount % 60

        uiDownTv.text = "%02d:%02d".format(minute, second)
    }

    /**
     * Disconnects non-BLE devices still waiting, stops the timer, leaves configuration mode and
     * reconnects all devices.
     */
    override fun onDestroy() {
        super.onDestroy()
        uiConfigLoading.stopAnim()

        configNetWaitDevices.forEach {
            if (it.deviceNetType != DeviceNetType.BLE) {
                val bleDevice = BleHelper.ble.getBleDevice(it.deviceMacByAndroid)
                BleHelper.ble.disconnect(bleDevice)
            }
        }

        countDownTimer.cancel()

        BleHelper.endConfigNet()

        BleHelper.tryConnectAllDevice()


    }

    /**
     * Consumes the back press and shows the leave confirmation instead.
     */
    override fun onBackPressed(): Boolean {
        backCallback()
        return true
    }

    /**
     * The dialog is built once and reused: the right button finishes the activity and the left one
     * dismisses it. It is shown only when not already showing.
     */
    private fun backCallback() {
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(context, rightClick = {
                activity?.finish()
            }, leftClick = {
                tipDialog?.dismiss()
            })
        }

        if (tipDialog?.isShowing == false) {
            tipDialog!!.showPopupWindow()
        }
    }

    /**
     * The cancel button leads to the same confirmation as back.
     */
    @OnClick(R.id.config_net_cancel_btn)
    fun onClickCancel() {
        backCallback()
    }

}
