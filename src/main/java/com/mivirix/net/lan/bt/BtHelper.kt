/*
 * Drives a classic-Bluetooth link through BTManager: it connects, bonds and queries devices by
 * MAC, and it streams a byte array to the device in numbered chunks. eventObserver is registered
 * in install and is the single entry point for device replies; onRead decodes each reply as hex
 * and decides whether to resend the start command, push file chunks, abort on an error code or
 * report completion. A transfer begins in startSendFile with a mode-switch command and then
 * advances only through those replies. All transfer state is shared by these methods and is reset
 * by stopSendFile and uninstall. Local failures use the negative ERROR_* codes.
 */
package com.mivirix.net.lan.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

import cn.com.heaton.blelibrary.ble.utils.CrcUtils

import com.alibaba.fastjson.JSONObject
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.tryCatch
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.init.NetInitImpl
import com.mivirix.net.lan.bt.bluetooth.BTManager
import com.mivirix.net.lan.bt.bluetooth.ConnectCallback
import com.mivirix.net.lan.bt.bluetooth.Connection
import com.mivirix.net.lan.bt.bluetooth.EventObserver

import java.io.ByteArrayInputStream
import java.io.IOException

object BtHelper {
    /**
     * Local codes are negative, so they never collide with a device error code read from a reply
     * byte, which onRead only forwards when it is between 1 and 255.
     */
    var ERROR_DISCONNECT = -0X1
    var ERROR_IO_EXCEPTION = -0X2
    var ERROR_HAS_FILE_SENDING = -0X3
    var ERROR_PERMISSION_DENIAL = -0X4
    var ERROR_CONNECT_FAIL = -0X5
    var ERROR_BT_NO_INIT = -0X6
    var ERROR_NOTFOUND_FILE = -0X7
    lateinit var socket: BluetoothSocket
    /**
     * 传输文件相关
     */
    private var currentIndex = 0
    /**
     * Sequence number put into every outgoing command; updateSn advances it after each use.
     */
    private var sn = 0
    private lateinit var fileBytes: ByteArray
    private lateinit var fileName: String
    private var fileLength = 0
    /**
     * Chunk count used as the denominator for progress percentages.
     */
    private var totlePkgCount = 0
    private var fileStartCmdIsSendSuccess = false
    /**
     * 设备当前的模式
     */
    private var currentState = 0
    private lateinit var fileIo: ByteArrayInputStream
    private var sendFileStatusCallback: BtSendFileStatusCallback? = null
    /**
     * Time of the last successful chunk write; startSendFile uses it to decide whether a running
     * transfer is stale.
     */
    private var sendFileCallbackTime = 0L
    /**
     * No-op defaults let invoke be called before a setter runs and after uninstall.
     */
    private var reportErrorCodeCallback: (Int, Exception?) -> Unit = { int, ex -> }
    private var connectStatusChangedCallback: (Boolean, Boolean) -> Unit = { isConnect, isBond -> }
    /**
     * Chunk size in bytes, 4072; sendCache is sized from it.
     */
    private var segmentLength = 4 * 1018
    private val eventObserver = object : EventObserver {
        override fun onWrite(device: BluetoothDevice, tag: String, value: ByteArray, result: Boolean) {
            Lg.d("br_数据写成功:$tag ${Conversion.bytes2StrHex(value)} $result")
        }

        // Replies are parsed by two-hex-digit offsets: byte 0 is the command type, and for type 2
        // bytes 2 and 3 hold the timeout field and the error code.
        override fun onRead(device: BluetoothDevice, value: ByteArray) {
            val hexStr = Conversion.bytes2StrHex(value)
            val cmdType = Conversion.byteStrToInt(hexStr.substring(0, 2))
            Lg.d("br_打印状态:hexStr=$hexStr")
            when (cmdType) {
                0 -> {
                    // For type 0, the fourth byte equal to 0x02 is the only case that reports
                    // final completion, with both flags true and onComplete.
                    val printerState = Conversion.byteStrToInt(hexStr.substring(6, 8))
                    if (printerState == 0x02) {
                        sendFileStatusCallback?.onSendStatus(100, true, true)
                        sendFileStatusCallback?.onComplete()
                    }
                }

                2 -> {
                    val snstr = hexStr.substring(2, 4)
                    val sn = Conversion.byteStrToInt(snstr)
                    // The timeout value picks the next step: 0 sends file chunks, 5 resends the
                    // start command; any other value is ignored.
                    val timeout = Conversion.byteStrToInt(hexStr.substring(4, 6))
                    /**
                     * 错误码,出现了错误直接结束传输
                     */
                    val errorCode = Conversion.byteStrToInt(hexStr.substring(6, 8))
                    // A nonzero device code ends the transfer at once, before the timeout field is
                    // looked at.
                    if (errorCode != 0) {
                        Lg.d("br_错误码:$errorCode")
                        reportErrorCodeCallback.invoke(errorCode, IllegalStateException())
                        stopSendFile()
                        return
                    }
                    when (timeout) {
                        0 -> {
                            // writeFileBytes keeps chaining writes until the stream is empty, so
                            // one reply can push every remaining chunk.
                            writeFileBytes(device.address)
                        }

                        5 -> {
                            // The start command carries opCode 0, the length passed to
                            // startSendFile, the name and a CRC of fileBytes, so it must only be
                            // sent after startSendFile has set them.
                            BTManager.getInstance().getConnection(device.address)?.let {
                                it.writeImmediately(
                                    "start", createStartTransFileCmd(0, fileLength, fileName), null
                                )
                            }
                        }
                    }
                }


            }
        }

        override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {
            super.onConnectionStateChanged(device, state)
            // The bond flag is true for state 3 or when the device itself reports BOND_BONDED.
            val isBond = state == 3 || device.bondState == BluetoothDevice.BOND_BONDED
            var isConnected = true
            // State 4 counts as connected without asking the connection; any other state asks
            // BTManager for the connection's isConnected, and a missing connection counts as
            // disconnected.
            if (state != 4) {
                isConnected = BTManager.getInstance().getConnection(device.address)?.isConnected == true
            }
            connectStatusChangedCallback.invoke(isConnected, isBond)
        }

        override fun onBondStateChanged(device: BluetoothDevice, isBond: Boolean) {
            super.onBondStateChanged(device, isBond)
            Log.d("", "小程序:bond state=$isBond")
            // The connection flag is looked up again here because the bond callback carries no
            // connection state.
            connectStatusChangedCallback.invoke(BTManager.getInstance().getConnection(device.address)?.isConnected == true, isBond)
        }

    }

    /**
     * The manager must be initialized before the observer is registered; currentState is reset so
     * a fresh install never looks busy.
     */
    fun install() {
        BTManager.getInstance().initialize(NetInitImpl.app)
        BTManager.isDebugMode = true
        currentState = 0
        BTManager.getInstance().registerObserver(eventObserver)
    }

    fun connect(mac: String) {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return
        }
        // If createConnection returns null, nothing is attempted and no error is reported.
        BTManager.getInstance().createConnection(mac)?.connect(Connection.SPP_UUID, object : ConnectCallback {
            override fun onFail(errMsg: String, e: Throwable?) {
                Lg.d("br_连接失败:$errMsg ${e?.message}")
                reportErrorCodeCallback.invoke(ERROR_CONNECT_FAIL, null)
            }

            // Success is not reported here; the caller learns of it through
            // onConnectionStateChanged.
            override fun onSuccess() {
            }

        })
    }

    fun disconnect(mac: String) {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return
        }
        BTManager.getInstance().disconnectConnection(mac)
    }

    fun setConnectStatusChangedCallback(callback: (Boolean, Boolean) -> Unit) {
        this.connectStatusChangedCallback = callback
    }

    fun setReportErrorCallback(callback: (Int, Exception?) -> Unit) {
        this.reportErrorCodeCallback = callback
    }

    /**
     * Returns null when not initialized, so callers can tell that apart from not bonded.
     */
    fun isBond(mac: String): Boolean? {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return null
        }
        return BTManager.getInstance().getBondState(mac) == 12
    }

    fun isBonding(mac: String): Boolean {
        return BTManager.getInstance().getBondState(mac) == 11
    }

    fun isConnect(mac: String): Boolean? {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return null
        }
        return BTManager.getInstance().getConnection(mac)?.isConnected == true
    }

    fun isConnecting(mac: String): Boolean? {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return null
        }
        return BTManager.getInstance().getConnection(mac)?.state == 1
    }

    fun createBond(mac: String) {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return
        }
        BTManager.getInstance().createBond(mac)
    }

    fun cancelBond(mac: String) {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return
        }
        BTManager.getInstance().removeBond(mac)
    }

    fun getBtDeviceInfo(mac: String): JSONObject? {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return null
        }
        var json = JSONObject()
        json.put("isPair", BTManager.getInstance().getBondState(mac) == 12)
        json.put("isConnect", BTManager.getInstance().getConnection(mac)?.isConnected == true)
        return json
    }

    /**
     * 开始打印，经典蓝牙
     */
    fun startSendFile(mac: String, fileBytes: ByteArray, length: Int, name: String, sendFileCallback: BtSendFileStatusCallback? = null) {
        if (!BTManager.getInstance().isInitialized()) {
            reportErrorCodeCallback.invoke(ERROR_BT_NO_INIT, null)
            return
        }
        val connection = BTManager.getInstance().getConnection(mac)
        if (connection == null || !connection.isConnected) {
            sendFileCallback?.onError(ERROR_DISCONNECT)
            return
        }
        // A transfer is refused as busy only if one is marked running and a chunk succeeded under
        // 3000 ms ago; for example, a chunk written 5000 ms ago lets a new transfer replace the
        // old one.
        if (currentState == 0x01 && System.currentTimeMillis() - sendFileCallbackTime < 3000) {
            sendFileCallback?.onError(ERROR_HAS_FILE_SENDING)
            return
        }
        // Clears any older transfer so its callback gets no further events.
        stopSendFile()
        currentState = 0x01
        this.sendFileStatusCallback = sendFileCallback
        sendFileStatusCallback?.onStart()
        this.fileLength = length
        this.fileBytes = fileBytes
        this.fileName = name
        this.fileIo = fileBytes.inputStream()
        currentIndex = 0
        // Count is a ceiling division: for length 10000, 10000 / 4072 = 2 with remainder 1856,
        // giving 3. The count uses the length argument, while the bytes actually streamed come
        // from fileBytes.
        totlePkgCount = (fileLength / segmentLength) + if (fileLength % segmentLength > 0) 1 else 0
        //1.发送模式切换消息
        connection.writeImmediately("modeSwitch", createSwitchModeCmd(0x05, 0x01), null)

    }

    fun stopSendFile() {
        // Swapping in an empty stream makes any write chain still in flight take the end-of-stream
        // branch, and with the callback cleared nothing more is reported.
        currentState = 0
        tryCatch {
            fileIo = ByteArrayInputStream(byteArrayOf())
            this.sendFileStatusCallback = null
        }
    }

    fun isInit() = BTManager.getInstance().isInitialized()

    fun uninstall() {
        // Callbacks go back to no-ops and the manager is destroyed, so install must run again
        // before any other call.
        fileStartCmdIsSendSuccess = false
        currentIndex = 0
        connectStatusChangedCallback = { isConnect, isBond -> }
        reportErrorCodeCallback = { int, ex -> }
        BTManager.getInstance().destroy()
        tryCatch {
            fileBytes = byteArrayOf()
            // fileIo is lateinit, so close throws if no transfer ever set it.
            fileIo.close()
        }
    }

    private fun writeFileBytes(mac: String) {
        try {
            // Each chunk is written only after the previous write's callback succeeds, which keeps
            // chunks in order and keeps the shared sendCache from being overwritten while it is
            // still in use.
            if (fileIo.available() > 0) {
                BTManager.getInstance().getConnection(mac)?.writeImmediately(currentIndex.toString(), getFileBytes()) { device, tag, value, result ->
                    if (result) {//write成功,更新进度
                        Lg.d("br_写数据成功:pkgIndex=$currentIndex")
                        this.sendFileCallbackTime = System.currentTimeMillis()
                        // Progress uses the index before it is incremented: with 3 chunks the
                        // writes report 0, 33 and 66, and the end-of-stream branch reports 100.
                        this.sendFileStatusCallback?.onSendStatus(
                            (currentIndex.toFloat() / totlePkgCount * 100).toInt(), false, false
                        )
                        currentIndex++
                        writeFileBytes(mac)
                    } else {
                        Lg.d("br_写数据失败:tag=$tag")
                        sendFileStatusCallback?.onError(ERROR_IO_EXCEPTION)
                        stopSendFile()
                    }
                }
            } else {
                // The stream is drained: the transfer leaves the busy state and reports 100 with
                // only the first flag true; full completion comes later from a type-0 reply.
                currentState = 0
                sendFileStatusCallback?.onSendStatus(100, true, false)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            sendFileStatusCallback?.onError(ERROR_IO_EXCEPTION)
        }
    }

    /**
     * 模式切换
     * @param opCode 操作码
     * @param workMode 模式
     */
    private fun createSwitchModeCmd(opCode: Int, workMode: Int): ByteArray {
        // Layout: the fixed prefix 0001, then sn, opCode and workMode, each at the width given to
        // intToHexStr, joined as hex and turned into bytes.
        val snStr = Conversion.intToHexStr(sn, 2)
        val opCodeStr = Conversion.intToHexStr(opCode, 2)
        val workModeStr = Conversion.intToHexStr(workMode, 2)
        val str = "0001${snStr}${opCodeStr}${workModeStr}"
        // The command carries the current sn, so the first command ever sent carries 0.
        updateSn()
        return Conversion.strHexToBytes(str)
    }

    /**
     *
     *@param opCode   操作码
     *@param fileSize 文件大小
     *@param fileName 文件名称 文件名称采用unicode编码
     */
    private fun createStartTransFileCmd(opCode: Int, fileSize: Int, fileName: String): ByteArray {
        val snStr = Conversion.intToHexStr(sn, 2)
        val opCodeStr = Conversion.intToHexStr(opCode, 2)
        val fileSizeStr = Conversion.intToHexStr(fileSize, 8)
        // The checksum is CRC16 CCITT-FALSE over all of fileBytes, taken at 4 hex digits.
        val fileCheckSumStr = Conversion.intToHexStr(CrcUtils.CRC16.CRC16_CCITT_FALSE(fileBytes, 0, fileBytes.size), 4)
        val str = "0001${snStr}${opCodeStr}${fileSizeStr}${fileCheckSumStr}${getUnicodeHexStr(fileName)}"
        val value = Conversion.strHexToBytes(str)
        updateSn()
        return value
    }

    private fun getUnicodeHexStr(source: String): String {
        val strBul = StringBuilder()
        for (element in source) {
            // Each UTF-16 code unit is encoded at width 4, so a character outside the BMP adds two
            // code units.
            strBul.append(Conversion.intToHexStrLit(element.toInt(), 4))
        }
        return strBul.toString()
    }

    private fun updateSn() {
        // The modulo comes before the increment, so sn runs 1 to 255 and then back to 1; for
        // example 255 % 255 = 0, and adding 1 gives 1.
        sn %= 0x00ff
        sn += 1
    }

    /**
     * This relies on segmentLength being declared above it, because object property initializers
     * run in declaration order.
     */
    private val sendCache = ByteArray(segmentLength)
    private fun getFileBytes(): ByteArray {
        sendCache.fill(0)
        var realBytesLength = fileIo.read(sendCache)
        // A full read returns the shared buffer itself, and its contents change on the next call;
        // a short final read returns a copy. The caller checks available() first, so read never
        // returns -1 here.
        return if (realBytesLength == segmentLength) sendCache else sendCache.copyOfRange(0, realBytesLength)
    }
}
