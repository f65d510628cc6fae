package com.mivirix.app.ui.page.device.ble

import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.oupespower.app.R
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.bleDeviceIdToMacs
import com.mivirix.net.lan.ble.bleDeviceMacToIds
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/*
 * The work of BleConfigNet2Fragment: the config loop over its devices, the row updates it makes
 * on the way, and the failure report.
 */

/** Listener for the cmd 0 reply (device info) of one device. */
internal fun connectDeviceListener(
    parser: BleScanPkgParser, fragment: BleConfigNet2Fragment, isAcceptCmd0Info: Ref.BooleanRef
): (Int, BleCmdResult, Device) -> Unit = ConnectDeviceListener(parser, fragment, isAcceptCmd0Info)

/** Listener for the cmd 1 reply (config data taken); 0 in [status] means taken. */
internal fun sendConfigNetListener(status: Ref.IntRef): (Int, BleCmdResult, Device) -> Unit =
    SendConfigNetDataListener(status)

/**
 * Ties the device's MAC to its id before it is bound, so its replies reach the listeners under
 * that id (status records and rows are keyed by it).
 */
internal fun BleConfigNet2Fragment.bindConfigNetParser(parse: BleScanPkgParser) {
    bleDeviceMacToIds[parse.deviceMacByAndroid] = parse.deviceId
    bleDeviceIdToMacs[parse.deviceId] = parse.deviceMacByAndroid
    // Until it is bound, a SingleBleDevice without a handshake of its own parses what the device sends.
    if (DeviceManage.findDeviceByMacAddress(parse.deviceMacByAndroid) == null) NetApi.addBleCallbackListener(parse.deviceMacByAndroid,
        object : SingleBleDevice() { override fun updateDeviceData() {} }.apply { macAddress = parse.deviceMacByAndroid; deviceId = parse.deviceId })
}

/** Undoes [bindConfigNetParser] for a device that was not added; added devices keep it. */
internal fun BleConfigNet2Fragment.releaseConfigNetParser(parse: BleScanPkgParser) {
    if (configNetSuccessDevices.contains(parse)) return
    bleDeviceMacToIds.remove(parse.deviceMacByAndroid)
    bleDeviceIdToMacs.remove(parse.deviceId)
    if (DeviceManage.findDeviceByMacAddress(parse.deviceMacByAndroid) == null) NetApi.rmBleCallbackListener(parse.deviceMacByAndroid)
}

private fun BleConfigNet2Fragment.setRowState(parse: BleScanPkgParser?, text: Int) {
    parse ?: return
    uiAwaitCon.findViewWithTag<android.view.View>(parse)?.findViewById<TextView>(R.id.state_tv)?.setText(text)
}

/** The device is linked: its row says so, and it is the one the next step reports on. */
internal fun BleConfigNet2Fragment.markDeviceConnected(parse: BleScanPkgParser) {
    uiAwaitCon.setTag(R.id.state_tv, parse)
    setRowState(parse, R.string.device_config_net_connected)
}

/** The device took the config data (cmd 1 answered with 0). */
internal fun BleConfigNet2Fragment.showConfigNetSuccess() {
    setRowState(uiAwaitCon.getTag(R.id.state_tv) as? BleScanPkgParser, R.string.device_config_net_sent)
}

/** Moves a device to the added list and its row to the success section. Main thread. */
internal fun BleConfigNet2Fragment.setSingleAddedOnMain(parse: BleScanPkgParser) {
    if (configNetSuccessDevices.contains(parse)) return
    configNetWaitDevices.remove(parse)
    configNetWaitWifiDevices.remove(parse)
    configNetSuccessDevices.add(parse)
    removeAwaitDeviceView(parse)
    addSuccessDeviceView(parse)
}

/**
 * The config loop. Each round tries every device still waiting over BLE, one after another (a
 * device that fails stays waiting and is tried again next round), then asks the server once about
 * each Wi-Fi+BLE device that took its Wi-Fi details: it is added once its bind time differs from
 * the one known before. Runs until nothing waits or the 120 s count ends; the timer then marks
 * what is left as failed.
 */
internal suspend fun LifecycleOwner.startConfigNetWork(fragment: BleConfigNet2Fragment) = with(fragment) {
    while (currentTickCount > 0 && this@startConfigNetWork.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
        && (configNetWaitDevices.isNotEmpty() || configNetWaitWifiDevices.isNotEmpty())
    ) {
        for (parse in configNetWaitDevices.toList()) {
            if (currentTickCount <= 0) break
            if (!configNetWaitDevices.contains(parse)) continue
            // 0 failed, 1 bound on the server, 2 added locally, 3 waits for the Wi-Fi stage
            val code = try {
                toConfigNet(parse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordAppRequestInfo(parse.deviceId, "${System.currentTimeMillis()}:${e.message}")
                0
            }
            withContext(Dispatchers.Main) {
                when (code) {
                    0 -> recordAppRequestInfo(parse.deviceId, "${System.currentTimeMillis()}:config net failed")
                    1, 2 -> setSingleAddedOnMain(parse)
                    3 -> configNetWaitDevices.remove(parse)
                    else -> {}
                }
            }
        }
        for (parse in configNetWaitWifiDevices.toList()) {
            try {
                val info = getRepository().getDviceInfo(parse.deviceId).await()
                if (info.deviceId == parse.deviceId && info.bindTimestamp != (compareTimes[parse.deviceId] ?: 0L)) {
                    withContext(Dispatchers.Main) { setSingleAddedOnMain(parse) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordAppRequestInfo(parse.deviceId, "${System.currentTimeMillis()}:${e.message}")
            }
        }
        delay(2000)
    }
}

/** Sends the records of the devices that failed to the server (hide point 2). */
internal suspend fun reportFailedDevices(
    failList: List<BleScanPkgParser>,
    fragment: BleConfigNet2Fragment,
    deviceRecords: Map<String, List<String>>,
    configDataRecords: Map<String, String>,
    appRecords: Map<String, List<String>>
) {
    try {
        Repository.globalRepository.toHidePoint(2, mutableMapOf<String, Any>(
            "deviceInfos" to failList.mapTo(ArrayList<Any>()) { device ->
                mutableMapOf(
                    "deviceId" to device.deviceId,
                    "pid" to device.productId,
                    "status" to (deviceRecords[device.deviceId]?.toList() ?: ArrayList()),
                    "mac" to device.deviceMacByAndroid,
                    "configData" to (configDataRecords[device.deviceId] ?: ""),
                    "errorInfo" to (appRecords[device.deviceId]?.toList() ?: ArrayList())
                )
            },
            "configNetTime" to fragment.openFragmentTime * 1000
        )).await()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/** After the device list was refreshed: opens the added device's panel, else goes home. */
internal fun BleConfigNet2Fragment.skipAfterUpdate(deviceId: String) {
    hideLoadingDialog()
    DeviceManage.findDeviceById(deviceId)?.let {
        it.mpaas?.open()
        activity?.finish()
    } ?: skipHomeAfterUpdate()
}

internal fun BleConfigNet2Fragment.skipHomeAfterUpdate() {
    hideLoadingDialog()
    finishToActivity(MainActivity::class.java)
}
