/*
 * Runs the Bluetooth provisioning screen for a list of scanned devices. Each device gets a waiting
 * row, is connected and queried for its info, then is sent a freshly generated key plus server
 * settings, and Wi-Fi credentials if it is a Wi-Fi/BLE device. After that it is bound on the app
 * server or parked for a second Wi-Fi stage. onLazyLoad starts a 120-second countdown, registers
 * listeners and launches the background work; results come back on the main thread to move rows
 * between the waiting and success containers. Per-device status strings, sent payloads and app
 * request failures are kept in maps keyed by device ID and uploaded when a device fails or the
 * countdown ends with devices still waiting.
 */
package com.mivirix.app.ui.page.device.ble

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.repository.addLocalDevice
import com.mivirix.app.lib.repository.cache.LocalDevicePo
import com.mivirix.app.lib.repository.getLocalDevice
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.deviceNetIcon
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CircleLoading3View
import com.mivirix.app.ui.page.alert.ConfigNetBackTipDialog
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.tryCatch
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rxhttp.onErrorReturn
import java.net.URI
import java.util.Vector

/**
 * Takes the scanned packets to provision and optional Wi-Fi credentials; a null wifiInfo means
 * empty SSID, password and BSSID are sent to Wi-Fi/BLE devices.
 */
@LayoutId(R.layout.fragment_ble_config_net2)
class BleConfigNet2Fragment(
    private val configNetDevice: List<BleScanPkgParser>,
    private val wifiInfo: WifiInfo? = null
) : BaseVmFragment() {

    /**
     * Section wrapper for successful rows; updataConVisible hides it while uiSuccessCon has no
     * children.
     */
    @BindView(R.id.discovery_device_success)
    lateinit var uiSuccess: ViewGroup

    /**
     * Filled by addSuccessDeviceView; its child count decides where the header button goes.
     */
    @BindView(R.id.discovery_device_success_con)
    lateinit var uiSuccessCon: ViewGroup

    @BindView(R.id.discovery_await)
    lateinit var uiAwait: ViewGroup

    /**
     * Holds the waiting rows; each child's tag is its BleScanPkgParser, which findViewWithTag and
     * removeAwaitDeviceView match on.
     */
    @BindView(R.id.discovery_await_con)
    lateinit var uiAwaitCon: ViewGroup

    /**
     * Seconds left in the countdown, decremented once per tick; backCallback stops intercepting
     * back once it reaches zero.
     */
    var currentTickCount = 120

    /**
     * 存放配网完成的设备列表
     */
    val configNetSuccessDevices = mutableListOf<BleScanPkgParser>()

    /**
     * 存放配置中的蓝牙设备列表
     */
    val configNetWaitDevices = Vector<BleScanPkgParser>()

    /**
     * 存在配置中的wifi设备列表
     */
    val configNetWaitWifiDevices = mutableListOf<BleScanPkgParser>()

    /**
     * 存放某一个设备的配置信息记录
     * <DeviceId,BleCmd0Result>
     */
    val configDeviceNetInfos = mutableMapOf<String, BleCmd0Result>()

    /**
     * 存放所有与BLE相关的状态记录 上传给APP服务器
     */
    private val deviceStatusFaqRecords = mutableMapOf<String, MutableList<String>>()

    /**
     * 存放配网信息，上报给APP服务器
     */
    private val configDataRecords = mutableMapOf<String, String>()

    /**
     * app通信获取数据失败相关记录
     */
    private val appStatusFaqRecords = mutableMapOf<String, MutableList<String>>()

    /**
     * 进入配网页面的时间
     */
    val openFragmentTime = System.currentTimeMillis() / 1000

    /**
     * 存储配网手机和设备的时间差
     */
    var compareTimes = mutableMapOf<String, Long>()

    /**
     * Created on the first intercepted back press and reused afterwards.
     */
    private var tipDialog: ConfigNetBackTipDialog? = null

    /**
     * Two-minute timer with one-second ticks; each tick advances every waiting row's progress
     * ring, and finishing marks all still-waiting devices as timed out.
     */
    private val countDownTimer = object : CountDownTimer(120L * 1000, 1000L) {
        override fun onFinish() {
            // A single batch report covers every device that hasn't resolved, in both the BLE and
            // the Wi-Fi stage.
            if (configNetWaitDevices.isNotEmpty() || configNetWaitWifiDevices.isNotEmpty()) {
                // 记录配网耗时时间过长的FQA
                val newList = mutableListOf<BleScanPkgParser>().apply {
                    addAll(configNetWaitDevices)
                    addAll(configNetWaitWifiDevices)
                }
                reportConfigFailStatus(
                    newList, deviceStatusFaqRecords, appStatusFaqRecords, configDataRecords
                )
            }
            // Each leftover row gets the same timeout text; the wait lists themselves are not
            // cleared here.
            configNetWaitDevices.forEach {
                updateItemWithErrorShow(it, getResString(R.string.app_text718))
            }
            configNetWaitWifiDevices.forEach {
                updateItemWithErrorShow(it, getResString(R.string.app_text718))
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Progress runs from 0 to 100 over 120 ticks: after 60 ticks (120 - 60) / 1.2 = 50,
            // and after 90 ticks currentTickCount is 30, giving (120 - 30) / 1.2 = 75.
            currentTickCount--
            updateAllProgress(((120 - currentTickCount) / 1.2f).toInt())
        }

    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Light status-bar text over the full-screen header view.
        ImmersionBar.with(this).statusBarDarkFont(false).statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        setHeadCommonTvHeadEvent(
            getResString(R.string.add_device_fragment_title), null
        ) {
            // The header's back action follows the same rule as the system back key: finish only
            // when backCallback did not show the exit dialog.
            if (!backCallback()) {
                // 如果当前没有要退出的提示,则刷新设备列表
                getMainVM().updateUserDeviceList(false)
                activity?.finish()
            }
        }
        //开启计时
        countDownTimer.start()

        // Every device starts in the BLE waiting list; toAddWifiBleDevice later also puts
        // Wi-Fi/BLE devices into configNetWaitWifiDevices.
        configNetWaitDevices.addAll(configNetDevice)

        configNetDevice.forEach {
            // Only Wi-Fi/BLE devices get bleStatusListener, so cmd 12 status codes are recorded
            // and acted on only for those MACs; the registration is tied to the fragment
            // lifecycle.
            if (it.deviceNetType == DeviceNetType.WIFI_BLE) {
                NetApi.addUnBindDeviceCmdResultListener(
                    lifecycle, it.deviceMacByAndroid, bleStatusListener
                )
            }
            // tryCatch keeps one failing binding from stopping the loop for the remaining devices.
            tryCatch {
                //绑定设备，接收相关命令参数
                bindConfigNetParser(it)
            }
        }
        // Rows are added in a second pass, in the order of configNetDevice.
        configNetDevice.forEach {
            addAwaitDeviceView(it)
        }


        //开始配网
        BleHelper.startConfigNet(lifecycle)

        // 查看连接设备数量
        if ((BleHelper.ble.connectedDevices?.size ?: 0) + configNetDevice.size > 6) {
            // Caps concurrent links: with 4 devices already connected and 3 to provision, 4 + 3 =
            // 7 > 6, so every existing connection is dropped first. A null connectedDevices counts
            // as zero.
            BleHelper.ble.disconnectAll()
        }
        BleHelper.stopScan()
        // Launched last, after listeners, rows, the connection cap and the scan stop are in place.
        startConfigNet()
    }

    private fun startConfigNet() {
        // rxLifeScope cancels the job with the fragment's lifecycle; the work itself runs on the
        // IO dispatcher and receives this fragment.
        rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                //开启一个异步任务
                this@BleConfigNet2Fragment.startConfigNetWork(this@BleConfigNet2Fragment)
            }
        }
    }

    /**
     * 开始配网
     * @param parse BleScanPkgParser
     */
    suspend fun toConfigNet(parse: BleScanPkgParser): Int {
        // Returns a status code: 0 when connecting or sending fails, 1 when the app server bound
        // the device, 2 when a local placeholder was stored, 3 when a Wi-Fi/BLE device was moved
        // to the Wi-Fi waiting list. View updates switch to Main between the blocking BLE steps.
        val device = toConnectDevice(parse) ?: return 0

        //配置设备ID
        device.setDeviceId(parse.deviceId)

        // Runs on Main only after the link is confirmed and the device ID has been set on it.
        withContext(Dispatchers.Main) {
            markDeviceConnected(parse)
        }

        // Single-BLE and Wi-Fi/BLE devices use different key generators; the same key is sent to
        // the device and then used to bind or store it.
        val configNetKey = if (parse.deviceNetType == DeviceNetType.BLE) {
            KeyUtils.createDeviceKey()
        } else {
            KeyUtils.createWifiBleDeviceKey()
        }

        //发送配网信息
        if (!toSendConfigNetData(configNetKey, parse, device)) return 0

        // Reached only after the device answered the payload with result 0.
        withContext(Dispatchers.Main) {
            showConfigNetSuccess()
        }

        return when (parse.deviceNetType) {
            DeviceNetType.BLE -> {
                // 从APP服务器获取设备信息,并添加设备到APP
                toAddSingleBleDevice(configNetKey, parse)
            }
            else -> {
                // 转存到等待wifi配网的列表
                toAddWifiBleDevice(configNetKey, parse)
            }
        }
    }

    /**
     * 添加wifi版蓝牙设备
     * @param deviceKey String
     * @param parse BleScanPkgParser
     * @return Int
     */
    private suspend fun toAddWifiBleDevice(deviceKey: String, parse: BleScanPkgParser): Int {
        //将设备转存等待二次配网列表
        withContext(Dispatchers.Main) {
            // Appended on the main thread, where onFinish, backCallback and handleBleStatusFailure
            // also read this list. Returns 3 without any server call; deviceKey is not used here.
            configNetWaitWifiDevices += parse
        }

        return 3
    }

    /**
     * 添加单蓝牙设备
     * @param deviceKey String
     * @param parse BleScanPkgParser
     * @return Int
     */
    private suspend fun toAddSingleBleDevice(deviceKey: String, parse: BleScanPkgParser): Int {

        // 标记当前配网设备状态
        var status = 0

        // Binds the device on the app server with its ID, key, product ID, reported software
        // version and colon-free MAC. Any request error becomes an empty JSONObject, whose
        // device_id is null and never matches, so it falls into the local placeholder branch.
        val repository = getRepository()
        repository.toAddBindDevice(
            parse.deviceId,
            deviceKey,
            parse.productId,
            configDeviceNetInfos[parse.deviceId]?.softwareVersion,
            JSONObject()
                .fluentPut("bt_mac", parse.deviceMacByAndroid.replace(":", ""))
                .fluentPut("adder", "app")
        ).onErrorReturn {
            // 请求失败时返回空结果
            JSONObject()
        }.await().let { bindDeviceResult ->
            //如果请求成功，且结果为相同的设备ID，则视为成功
            if (bindDeviceResult.getString("device_id") == parse.deviceId) {
                // A matching device_id is the only success signal; the row update then runs on the
                // main thread.
                withContext(Dispatchers.Main) {
                    setSingleAddedOnMain(parse)
                }
                //标记为已添加
                status = 1
            } else if (parse.deviceNetType == DeviceNetType.BLE) {
                // 占位添加本地设备
                val deviceModel = DeviceModelManage.getDeviceModelByPid(parse.productId)?.deviceModelName
                // MAC "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", substring(8) keeps "EEFF", and
                // lowercasing gives "eeff", so the display name is the model name followed by
                // "eeff".
                val deviceName = parse.deviceMacByAndroid.replace(":", "").substring(8).lowercase()
                val deviceDisplayName = "$deviceModel$deviceName"
                val mpaas = DeviceModelManage.getDeviceModelByPid(parse.productId)?.mpass
                // Its first field is the current time in epoch seconds.
                val localDevice = LocalDevicePo(
                    (System.currentTimeMillis() / 1000).toInt(),
                    parse.deviceId,
                    deviceKey,
                    deviceDisplayName,
                    parse.productId,
                    parse.deviceMacByAndroid,
                    mpaas
                )
                repository.addLocalDevice(localDevice)
                // Read back from the repository before registering, so DeviceManage gets the
                // stored record converted with toBleDevice; if the read returns null nothing is
                // registered, but status is still 2.
                val device = repository.getLocalDevice(localDevice.deviceId)
                if (device != null) {
                    DeviceManage.addLocalDevice(device.toBleDevice())
                }
                status = 2
            }
        }

        // Stays 0 only when the bind failed and the device is not plain BLE.
        return status
    }

    /**
     * 发送配网信息
     * @param deviceKey String
     * @param parse BleScanPkgParser
     * @param device BleDevice
     * @return Boolean
     */
    private suspend fun toSendConfigNetData(
        deviceKey: String, parse: BleScanPkgParser, device: BleDevice
    ): Boolean {
        //配网结果
        val ref_sendConfigNetResult = Ref.IntRef()
        // -1 means no answer yet; the listener from sendConfigNetListener writes the device's
        // result into this ref, and 0 ends the wait as success. The listener is registered before
        // any command goes out, so an early reply is not missed.
        ref_sendConfigNetResult.element = -1
        val sendConfigNetListener = sendConfigNetListener(ref_sendConfigNetResult)
        NetApi.addUnBindDeviceCmdResultListener(
            lifecycle, parse.deviceMacByAndroid, sendConfigNetListener
        )

        //获取配置域名
        val configDomain = getConfigDomain()
        // Each branch sends the command twice, 30 ms apart, and the second call passes no domain
        // argument. For Wi-Fi/BLE devices the second command's text is stored in configDataRecords
        // for failure reports. Other net types send nothing and just wait out the loop.
        when (parse.deviceNetType) {
            // Wi-Fi/BLE devices get the token, SSID, password, BSSID, two zero values, the key and
            // the domain label.
            DeviceNetType.WIFI_BLE -> {
                (WifiBleDevice()).apply {
                    setDeviceProtocol(parse.deviceProtocol)
                }.run {
                    // 发送配网信息
                    getBleToDeviceSendConfigNetInfoCmd1(AppParams.token,
                        wifiInfo?.ssid ?: "",
                        wifiInfo?.pwd ?: "",
                        wifiInfo?.bssid ?: "",
                        0,
                        0,
                        deviceKey,
                        configDomain).let {
                        // When reqCmdToBlePkg returns null or no sender is set, nothing is sent
                        // for that attempt.
                        reqCmdToBlePkg(it)?.let { pkgs ->
                            NetApi.bleSender?.sendMessage(BleLockMessage(pkgs, device, 1))
                        }
                    }
                    // 30ms后再发一次
                    delay(30)
                    // 重发命令
                    getBleToDeviceSendConfigNetInfoCmd1(AppParams.token,
                        wifiInfo?.ssid ?: "",
                        wifiInfo?.pwd ?: "",
                        wifiInfo?.bssid ?: "",
                        0,
                        0,
                        deviceKey).let {
                        configDataRecords[parse.deviceId] = it
                        reqCmdToBlePkg(it)?.let { pkgs ->
                            NetApi.bleSender?.sendMessage(BleLockMessage(pkgs, device, 1))
                        }
                    }
                }
            }
            // Single-BLE devices get the same command with empty Wi-Fi fields.
            DeviceNetType.BLE -> {
                //进行配网
                (SingleBleDevice()).apply {
                    setDeviceProtocol(parse.deviceProtocol)
                }.run {
                    // 发送配网信息
                    getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token, "", "", "", 0, 0, deviceKey, configDomain
                    ).let {
                        reqCmdToBlePkg(it)?.let { pkgs ->
                            NetApi.bleSender?.sendMessage(BleLockMessage(pkgs, device, 1))
                        }
                    }
                    // 30ms后再发一次
                    delay(30)
                    // 重发命令
                    getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token, "", "", "", 0, 0, deviceKey
                    ).let {
                        reqCmdToBlePkg(it)?.let { pkgs ->
                            NetApi.bleSender?.sendMessage(BleLockMessage(pkgs, device, 1))
                        }
                    }
                }
            }
            else -> {}
        }
        // Timing starts after both sends, so the 30 ms gap does not count toward the 8-second
        // window.
        val startSendTime = System.currentTimeMillis()

        //等待8秒，或者配网状态有结果，结束循环
        while (ref_sendConfigNetResult.element != 0 && device.isConnected && System.currentTimeMillis() - startSendTime < 1000 * 8) {
            // Polls every 500 ms; the loop ends on result 0, a dropped link or 8 seconds,
            // whichever comes first. A non-zero result does not end it early.
            delay(500)
        }

        //移除监听
        NetApi.rmUnBindDeviceCmdResultListener(parse.deviceMacByAndroid, sendConfigNetListener)

        //是否配网成功(ref_sendConfigNetResult等于0则成功)
        return ref_sendConfigNetResult.element == 0
    }

    /**
     * 连接并获取ble信息
     * @param parse BleScanPkgParser
     */
    private suspend fun toConnectDevice(parse: BleScanPkgParser): BleDevice? {
        // Connects when needed, then queries the device with command 0 until its info arrives;
        // returns null only when the device isn't connected after the connect wait.
        val macAddress = parse.deviceMacByAndroid

        // Devices that are already connected skip straight to the info query.
        if (!BleHelper.isConnect(macAddress)) {
            //发送请求连接
            BleHelper.ble.connect(macAddress, null)

            //等待连接
            val startTime = System.currentTimeMillis()
            // Polls every 500 ms up to BleConstant.DEVICE_RECONNECT_TIMEOUT; a connect that never
            // succeeds just runs out the wait.
            while (!BleHelper.isConnect(macAddress) && System.currentTimeMillis() - startTime < BleConstant.DEVICE_RECONNECT_TIMEOUT) {
                delay(500)
            }
        }

        //检查设备是否已连接
        val device = BleHelper.ble.getBleDevice(macAddress)
        if (device != null && device.isConnected) {
            //是否收到设备信息
            val ref_receiveDeviceInfo = Ref.BooleanRef()

            //设备检测信息
            val deviceInfoListener = connectDeviceListener(parse, this, ref_receiveDeviceInfo)
            // The listener from connectDeviceListener sets ref_receiveDeviceInfo when the info
            // reply arrives; it is removed explicitly after the loop.
            NetApi.addUnBindDeviceCmdResultListener(lifecycle, macAddress, deviceInfoListener)

            val startTime = System.currentTimeMillis()
            // Resends the info query once per second for up to 6 seconds, so about six attempts.
            // The device is still returned if no info arrived, as long as it is connected.
            while (!ref_receiveDeviceInfo.element && System.currentTimeMillis() - startTime < 6000) {
                //发送一个配网也指令==> 查看设备信息
                NetApi.bleSender?.sendMessage(
                    BleLockMessage(
                        BlePackage.reqCmdToPkg(
                            (SingleBleDevice()).getBleToDeviceSearchDeviceInfoCmd0(),
                            version = parse.deviceProtocol
                        ), device
                    )
                )
                delay(1000)
            }

            //结束监听(需要移除这个监听)
            NetApi.rmUnBindDeviceCmdResultListener(macAddress, deviceInfoListener)
        } else {
            // Reached when getBleDevice gives null or the device is disconnected; toConfigNet
            // turns this into status 0.
            return null
        }

        return device
    }

    /**
     * 记录APP请求数据状态
     * @param id String?
     * @param status String?
     */
    fun recordAppRequestInfo(id: String?, status: String?) {
        // Ignores null IDs or statuses; otherwise appends to the device's list, creating it on
        // first use, so repeated statuses for one ID are all kept in order.
        if (id == null || status == null) return

        val falseList = appStatusFaqRecords.get(id)
        if (falseList == null) {
            appStatusFaqRecords[id] = mutableListOf()
        }
        appStatusFaqRecords[id]?.add(status)
    }

    /**
     * 蓝牙状态码监听，记录状态码，
     * 收到异常状态码时在主线程处理
     */
    private val bleStatusListener: (Int, BleCmdResult, Device) -> Unit = { _, result, device ->
        when (result.cmd) {
            // Only command 12 is handled. Each non-null status is stored as "millis:status:data",
            // and updateItemWithErrorShow later takes the second colon-separated field as the
            // status for the help link.
            12 -> {
                if (result is BleCmd12Result) {
                    val status = result.status
                    if (status != null) {
                        val flagText = "${System.currentTimeMillis()}:$status:${result.data}"
                        recordDeviceStatusInfo(device.deviceId, flagText)
                    }
                    // 如果结果属于配网异常设备
                    if (result.status in failStatusCode) {
                        activity?.runOnUiThread {
                            tryCatch {
                                handleBleStatusFailure(device, result)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A device reported a failing config status (cmd 12): its row shows the cause, it stops
     * waiting, and its records are reported.
     */
    private fun handleBleStatusFailure(device: Device, result: BleCmd12Result) {
        // Matches by MAC across both lists; a device that is no longer waiting returns here, so it
        // is not flagged or reported twice.
        val parse = (configNetWaitDevices + configNetWaitWifiDevices).firstOrNull {
            it.deviceMacByAndroid == device.macAddress
        } ?: return
        // Removing it from both lists keeps onFinish from reporting it again and lets backCallback
        // stop intercepting once nothing is left.
        configNetWaitDevices.remove(parse)
        configNetWaitWifiDevices.remove(parse)
        updateItemWithErrorShow(parse, getFailTip(result.status))
        reportConfigFailStatus(mutableListOf(parse), deviceStatusFaqRecords, appStatusFaqRecords, configDataRecords)
    }

    /**
     * 配网异常状态码事先定义
     */
    val failStatusCode = arrayOf(12, 13, 255, 254, 238, 237, 236, 223, 222, 221)

    /**
     * 记录设备状态返回结果
     * @param id String?
     * @param status String?
     */
    private fun recordDeviceStatusInfo(id: String?, status: String?) {
        // Same get-or-create append as recordAppRequestInfo, for the device status strings from
        // bleStatusListener.
        if (id == null || status == null) return

        val falseList = deviceStatusFaqRecords.get(id)
        if (falseList == null) {
            deviceStatusFaqRecords[id] = mutableListOf()
        }
        deviceStatusFaqRecords[id]?.add(status)
    }

    /**
     * 提取域名
     * @return String
     */
    private fun getConfigDomain(): String {
        val uri = URI.create(HttpConfig.DOHOME_DOMAIN)
        // Keeps only the first host label: host "api.example.com" yields "api". A host without a
        // dot makes indexOf return -1, and substring then throws.
        return uri.host.substring(0, uri.host.indexOf("."))
    }

    /**
     * Teardown order: disconnect unfinished non-BLE devices, cancel the timer so onFinish cannot
     * touch the released views, end provisioning, reconnect known devices, then release each
     * device's binding.
     */
    override fun onDestroy() {
        super.onDestroy()
        //断开未成功配网的非单蓝牙设备
        configNetWaitDevices.forEach {
            // Only non-BLE devices still in the BLE wait list are disconnected; plain BLE links
            // are left as they are.
            if (it.deviceNetType != DeviceNetType.BLE) {
                BleHelper.ble.disconnect(BleHelper.ble.getBleDevice(it.deviceMacByAndroid))
            }
        }
        //销毁时注销计时器
        countDownTimer.cancel()
        //结束配网，结束扫描操作
        BleHelper.endConfigNet()
        //尝试连接所有设备
        BleHelper.tryConnectAllDevice()
        //销毁绑定数据
        configNetDevice.forEach {
            tryCatch {
                // tryCatch per device, so one failing release doesn't skip the rest.
                releaseConfigNetParser(it)
            }
        }
    }

    /**
     * Returns true to consume the press when the exit dialog was shown; otherwise it refreshes the
     * device list and returns false so the host can leave.
     */
    override fun onBackPressed(): Boolean {
        if (!backCallback()) {
            //刷新设备列表，手动触发
            getMainVM().updateUserDeviceList(false)
            return false
        }
        return true
    }

    /**
     * 退出配网时执行回调
     * 显示是否退出配网界面
     * true则拦截，不退
     * false则不拦截，允许退
     */
    private fun backCallback(): Boolean {
        // Intercepts only while some device is still waiting and the countdown has ticks left. The
        // dialog's first action only dismisses it; the second cancels the timer, refreshes the
        // device list and returns to MainActivity.
        if ((configNetWaitDevices.size > 0 || configNetWaitWifiDevices.size > 0) && currentTickCount > 0) {
            if (tipDialog == null) {
                tipDialog = ConfigNetBackTipDialog(context, {
                    tipDialog?.dismiss()
                }, {
                    //关闭计时器
                    countDownTimer.cancel()
                    //刷新用户的设备列表
                    getMainVM().updateUserDeviceList(false)
                    //结束当前界面
                    this@BleConfigNet2Fragment.finishToActivity(MainActivity::class.java)
                })
            }
            // The dialog was created just above if it was missing; the isShowing check keeps
            // repeated presses from stacking popups.
            if (!tipDialog!!.isShowing) {
                tipDialog!!.showPopupWindow()
            }
            return true
        }
        return false
    }

    /**
     * Sets the same progress on every waiting row's loading ring and makes the ring visible.
     */
    private fun updateAllProgress(progress: Int) {
        val childCount = uiAwaitCon.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val childAt = uiAwaitCon.getChildAt(i)
                val loadView =
                    childAt.findViewById<CircleLoading3View>(R.id.discovery_device_list_switch_load)
                loadView.visibility = View.VISIBLE
                loadView.setCurrentProgress(progress)
            }
        }
    }

    /**
     * Builds a waiting row: the type name goes in the name_max field and the model name in the
     * name field, with the loading container and waiting text shown. Rows without a known model
     * keep an empty icon and model name.
     */
    private fun addAwaitDeviceView(parse: BleScanPkgParser) {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_config_net_list_mivirix, uiAwaitCon, false)

        val view_type: ImageView = view.findViewById(R.id.discovery_device_list_type)
        val view_icon: ImageView = view.findViewById(R.id.discovery_device_list_icon)
        val view_name: TextView = view.findViewById(R.id.discovery_device_list_name_max)
        val view_mac_address: TextView = view.findViewById(R.id.discovery_device_list_name)
        val view_switch: ImageView = view.findViewById(R.id.discovery_device_list_switch)
        val view_state: TextView = view.findViewById(R.id.state_tv)

        view.findViewById<View>(R.id.discovery_device_list_switch_load_con).visibility =
            View.VISIBLE

        // getdeviceTypeNamebyPid throws if the product ID has no type name.
        view_name.text = "" + getdeviceTypeNamebyPid(parse.productId)
        view_type.setImageResource(parse.deviceNetType.deviceNetIcon)
        //设置设备名称
        DeviceModelManage.getDeviceModelByPid(parse.productId)?.let { model ->
            view_mac_address.text = model.deviceModelName
            GlideApp.with(this)
                .load(model.icon)
                .into(view_icon)
        }
        //显示配网结果
        view_state.setText(R.string.app_text2128)

        // 赋值
        view.tag = parse

        //添加配网成功的设备
        uiAwaitCon.addView(view)

        // Refreshes section visibility after each insertion.
        updataConVisible()
    }

    /**
     * 根据错误码显示
     * @param parse BleScanPkgParser
     */
    fun updateItemWithErrorShow(parse: BleScanPkgParser, tip: String) {
        // Expects a row tagged with this parser to still be in uiAwaitCon. Both the tip text and
        // the icon open the help page with the device's latest recorded status, or "-1" when none
        // was recorded; the loading container and state text are hidden.
        val targetCon = uiAwaitCon.findViewWithTag<ViewGroup>(parse)
        val tvTip: TextView = targetCon.findViewById(R.id.discovery_device_error_tip)
        tvTip.text = tip
        tvTip.visibility = View.VISIBLE
        // 跳转
        tvTip.setOnClickListener {
            // Example: last record "1700:238:x" splits into ["1700", "238", "x"], and index 1
            // gives "238".
            val bleStatus = deviceStatusFaqRecords[parse.deviceId]?.last()?.split(":")?.get(1) ?: "-1"
            SkipUtils.skipToWebview(HttpConfig.getHelpUrl("bind_device", bleStatus, parse.productId))
        }
        val ivTip: ImageView = targetCon.findViewById(R.id.discovery_device_list_switch)
        GlideApp.with(ivTip).load(R.mipmap.scene_delete).into(ivTip)
        ivTip.setOnClickListener {
            val bleStatus = deviceStatusFaqRecords[parse.deviceId]?.last()?.split(":")?.get(1) ?: "-1"
            SkipUtils.skipToWebview(HttpConfig.getHelpUrl("bind_device", bleStatus, parse.productId))
        }
        val llParent = targetCon.findViewById<FrameLayout>(R.id.discovery_device_list_switch_load_con)
        llParent.visibility = View.GONE
        targetCon.findViewById<TextView>(R.id.state_tv).visibility = View.GONE
    }

    /**
     * 移除待配网设备
     * @param parse BleScanPkgParser
     */
    fun removeAwaitDeviceView(parse: BleScanPkgParser) {
        // Compares tags with ==, removes the first match and returns at once, because removing a
        // child shifts the indices the loop uses.
        val childCount = uiAwaitCon.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val childParse = uiAwaitCon.getChildAt(i).tag as BleScanPkgParser
                if (childParse == parse) {
                    uiAwaitCon.removeView(uiAwaitCon.getChildAt(i))
                    updataConVisible()
                    return
                }
            }
        }
    }


    /**
     * 添加已配好网的设备
     * @param parse BleScanPkgParser
     */
    fun addSuccessDeviceView(parse: BleScanPkgParser) {
        // Builds a finished row with the same field placement as addAwaitDeviceView, but with the
        // loading container hidden and the selected icon shown, and adds it to the success
        // container. It does not remove the device's waiting row.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_config_net_list_mivirix, uiAwaitCon, false)

        val view_type: ImageView = view.findViewById(R.id.discovery_device_list_type)
        val view_icon: ImageView = view.findViewById(R.id.discovery_device_list_icon)
        val view_name: TextView = view.findViewById(R.id.discovery_device_list_name)
        val view_mac_address: TextView = view.findViewById(R.id.discovery_device_list_name_max)
        val view_switch: ImageView = view.findViewById(R.id.discovery_device_list_switch)
        val view_state: TextView = view.findViewById(R.id.state_tv)

        view.findViewById<View>(R.id.discovery_device_list_switch_load_con).visibility = View.GONE

        view_type.setImageResource(parse.deviceNetType.deviceNetIcon)
        view_mac_address.text = "" + getdeviceTypeNamebyPid(parse.productId)
        //设置设备名称
        DeviceModelManage.getDeviceModelByPid(parse.productId)?.let { model ->
            view_name.text = model.deviceModelName
            GlideApp.with(this)
                .load(model.icon)
                .into(view_icon)
        }
        //显示配网结果
        view_state.setText(R.string.app_text2129)
        GlideApp.with(this)
            .load(R.mipmap.ui4_selected)
            .into(view_switch)

        // 赋值
        view.tag = parse

        //添加配网成功的设备
        uiSuccessCon.addView(view)

        updataConVisible()
    }

    /**
     * 根据界面的显示情况来调整UI布局
     */
    private fun updataConVisible() {
        // Each section is shown only when its container has rows. Once no waiting rows remain, the
        // header's right text becomes a visible button.
        if (uiSuccessCon.childCount > 0) {
            uiSuccess.visibility = View.VISIBLE
        } else {
            uiSuccess.visibility = View.GONE
        }
        if (uiAwaitCon.childCount > 0) {
            uiAwait.visibility = View.VISIBLE
        } else {
            uiAwait.visibility = View.GONE
            view?.let {
                it.findViewById<TextView>(R.id.head_right_text)?.apply {
                    text = getResString(R.string.app_text114)
                    visibility = View.VISIBLE
                    // With exactly one successful row, the button opens that device when
                    // DeviceManage already knows it; otherwise it refreshes the user device list
                    // behind a loading dialog and continues after the update. With zero or several
                    // rows it refreshes and then goes home.
                    setOnClickListener {
                        //当前已成功配网的设备数量为1，则直接进入该设备的控制界面，否则跳转首页
                        if (uiSuccessCon.childCount == 1) {
                            (uiSuccessCon.getChildAt(0).tag as BleScanPkgParser).let { parse ->
                                val deviceId = parse.deviceId
                                // 查看当前设备是否存在 直接跳转
                                DeviceManage.findDeviceById(deviceId)?.let { bleDevice ->
                                    bleDevice.mpaas?.open()
                                    // 关闭当前
                                    activity?.finish()
                                } ?: run {
                                    //刷新用户的设备列表，在跳转
                                    showLoadingDialog()
                                    getMainVM().updateUserDeviceList(false) {
                                        //设备列表刷新后跳转
                                        skipAfterUpdate(deviceId)
                                    }
                                }
                            }

                        } else {
                            // 刷新列表
                            showLoadingDialog()
                            getMainVM().updateUserDeviceList(false) {
                                //设备列表刷新后跳转
                                skipHomeAfterUpdate()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据code，显示异常误状态并且返回异常
     * @param errorCode Int?
     * @return String?
     */
    fun getFailTip(errorCode: Int?): String {
        // Maps a status code to a tip: null gets a generic failure text; 221, 222, 223 and 236
        // share one text; 238 and 239 share another; 237 has its own. Any other code, for example
        // 255, is shown literally as "Unknown Status Code:255".
        return if (errorCode == null) {
            getResString(R.string.config_net_fail_fragment_text2)
        } else {
            when (errorCode) {
                237 -> {
                    getResString(R.string.app_text716)
                }
                221, 222, 223 -> {
                    getResString(R.string.app_text717)
                }
                238, 239 -> {
                    getResString(R.string.app_text715)
                }
                236 -> {
                    getResString(R.string.app_text717)
                }
                else -> {
                    "Unknown Status Code:$errorCode"
                }
            }
        }
    }

    /**
     * 上报配网失败状态数据
     * @param failList MutableList<BleScanPkgParser>
     * @param deviceRecords MutableMap<String, MutableList<String>>
     * @param appRecords MutableMap<String, MutableList<String>>
     * @param configDataRecords MutableMap<String, String>
     */
    private fun reportConfigFailStatus(
        failList: MutableList<BleScanPkgParser>,
        deviceRecords: MutableMap<String, MutableList<String>>,
        appRecords: Map<String, MutableList<String>>,
        configDataRecords: MutableMap<String, String>
    ) {
        // Runs on GlobalScope with the IO dispatcher, so the upload is not cancelled when the
        // fragment goes away; the record maps are passed along with the failing devices.
        GlobalScope.launch(Dispatchers.IO) {
            // 上传数据
            reportFailedDevices(
                failList,
                this@BleConfigNet2Fragment,
                deviceRecords,
                configDataRecords,
                appRecords
            )
        }
    }

    /**
     * 返回设备类型通过pid
     * @param pid String
     * @return String
     */
    fun getdeviceTypeNamebyPid(pid: String): String {
        // The !! makes an unknown product ID throw a NullPointerException instead of showing an
        // empty name.
        return DeviceModelManage.getDeviceTypeNameByPid(pid)!!
    }
}
