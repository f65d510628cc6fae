/*
 * Connects a device's H5 container page, which the code calls the tiny app, to native features.
 * Mpaas opens that page for its device, and its inner MpaasChannelBaseImpl receives each page
 * request, dispatches it on the numeric "type" field and answers through sendMessageToTiny. Mpaas
 * is its own LifecycleOwner: the channel's onCreate and onDestory drive mpaasLifecycle, and that
 * lifecycle scopes rxLifeScope, the repository and the server-push listener. Both open overloads
 * first make channelImpl the active MpaasApi channel, and onResume does so again, so requests
 * reach whichever page is in front. Subclasses supply channelImpl and override the empty hooks,
 * while music, Bluetooth file transfer, microphone permission and font glyph requests get default
 * handling here.
 */
package com.mivirix.app.lib.mpaas.abs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5CoreNode
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.nebula.view.H5TitleView
import com.mivirix.app.AppParams
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.audio.MpaasPlayer
import com.mivirix.app.lib.repository.Repository
import com.mivirix.common.utils.CrashUtils
import com.mivirix.app.lib.utils.Font16
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.StoreUtils
import com.mivirix.app.lib.utils.dpIds
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.vibrateByVar
import com.mivirix.app.ui.page.alert.ProgressDialog
import com.mivirix.app.ui.page.device.DeviceDetailsFragment
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.LanguageUtils
import com.mivirix.common.utils.VibrateUtils
import com.mivirix.common.utils.toJson
import com.mivirix.common.utils.tryCatch
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.lan.bt.BtHelper
import com.mivirix.net.lan.bt.BtSendFileStatusCallback
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.channel.TinyOpenState
import com.permissionx.guolindev.PermissionX
import java.io.File

/**
 * Callback shape for volume reports, where the level arrives as a Double.
 */
typealias VolumnListener = (volumn: Double) -> Unit

/**
 * Holds one device and the page opened for it, and acts as a LifecycleOwner so coroutines and
 * listeners can be tied to how long that page lives rather than to an Activity.
 */
abstract class Mpaas(device: Device) : LifecycleOwner {

    /**
     * Open so subclasses can supply their own dialog; it starts as null.
     */
    open var loading = null as ProgressDialog?
    val repository by lazy {
        Repository(
            rxLifeScope
        )
    }
    /**
     * Driven by hand from the channel's onCreate and onDestory rather than by any Activity;
     * getLifecycle hands it out, so rxLifeScope follows the page's lifetime.
     */
    val mpaasLifecycle by lazy { LifecycleRegistry(this) }

    /**
     * Subclasses may swap the device, but outside code can only read it.
     */
    var device: Device = device
        protected set

    // Refreshes the device state when the server pushes a cmd 4 message
    val cmd4Listener: (Map<String, String>) -> Unit = { params ->
        JSON.parseObject(params["message"])?.let { json ->
            if (json.containsKey("cmd")) {
                // Only a push whose JSON has "cmd" equal to 4 triggers a refresh. For example,
                // {"cmd":4,...} is handled, while {"cmd":3} or a message with no cmd key is
                // ignored. A null getInteger result compares unequal to 4.
                if (json.getInteger("cmd") == 4) {
                    // Launched in rxLifeScope, so an update still pending when the page is
                    // destroyed does not outlive it.
                    rxLifeScope.launch {
                        // Inside this property initializer, device resolves to the constructor
                        // parameter, not the property, so a later reassignment through the
                        // protected setter is not seen here. The message is parsed a second time
                        // and passed whole.
                        device.updateDeviceState4Cmd(JSON.parseObject(params["message"]))
                    }
                }
            }
        }
    }

    /**
     * Exposes the hand-driven registry, which rxLifeScope and NetApi's listener registration both
     * rely on.
     */
    override fun getLifecycle(): Lifecycle = mpaasLifecycle

    /**
     * Convenience overloads that forward to the current channelImpl. "getDeviceData" is the
     * default action when the caller gives none.
     */
    open fun sendMessageToTiny(json: String, action: String = "getDeviceData") {
        channelImpl.sendMessageToTiny(json, action)
    }

    open fun sendMessageToTiny(obj: JSONObject, action: String = "getDeviceData") {
        channelImpl.sendMessageToTiny(obj, action)
    }

    /**
     * Opens the page using a map of query parameters. If the device has no page URL, nothing is
     * opened and no callback ever fires. Each progress report is handed to openOnMain inside
     * rxLifeScope, along with every original argument including retryOpenCount, and is also passed
     * on to the caller's openProgressCallback.
     */
    open fun open(
        params: Map<String, String>,
        userId: String = AppParams.userId,
        customTitleView: H5TitleView? = null,
        context: Context? = ActivityUtils.getTopActivity(),
        isShowLoading: Boolean = true,
        retryOpenCount: Int = 0,
        enableOpenCallback: () -> Unit = OpenParamsNoOp,
        openProgressCallback: (progress: Int, state: TinyOpenState) -> Unit = OpenParamsProgressNoOp
    ) {
        // Switches MpaasApi to this object's channel before opening, so bridge traffic from the
        // new page is routed here and not to a previously opened device.
        MpaasApi.changeChannel(channelImpl)
        device.getMpassUrl()?.let {
            channelImpl.open(
                it,
                params,
                userId,
                customTitleView
            ) { progress, state ->
                rxLifeScope?.launch {
                    openOnMain(state, retryOpenCount, params, userId, customTitleView, context, isShowLoading, enableOpenCallback, openProgressCallback, progress)
                }
                openProgressCallback.invoke(progress, state)
            }
        }
    }

    /**
     * Opens the page with a ready-made query string. The defaults are evaluated at call time from
     * the current device: its URL, and open params built from the token, the language and dpIds
     * (an empty list when dpIds is null). That is why a bare open() right after setMpassUrl, as in
     * onSwitchTheme, loads the new URL.
     */
    open fun open(
        mpaasUrl: String? = device.getMpassUrl(),
        queryParams: String = device.getToTinyOpenParams(
            AppParams.token,
            LanguageUtils.getLanguage(),
            device.dpIds ?: mutableListOf()
        ),
        userId: String = AppParams.userId,
        customTitleView: H5TitleView? = null,
        context: Context? = ActivityUtils.getTopActivity(),
        isShowLoading: Boolean = true,
        retryOpenCount: Int = 0,
        enableOpenCallback: () -> Unit = OpenUrlNoOp,
        openProgressCallback: (progress: Int, state: TinyOpenState) -> Unit = OpenUrlProgressNoOp
    ) {
        MpaasApi.changeChannel(channelImpl)
        mpaasUrl?.let {
            channelImpl.open(
                it,
                queryParams,
                userId,
                customTitleView
            ) { progress, state ->
                rxLifeScope?.launch {
                    // When context is null, openWithState is skipped for that report but
                    // openProgressCallback below still receives it. OpenQuickCacheCallback is
                    // given the outer Mpaas, not the coroutine scope.
                    context?.let { c -> openWithState(state, retryOpenCount, it, queryParams, userId, customTitleView, c, isShowLoading, enableOpenCallback, openProgressCallback, progress, OpenQuickCacheCallback(this@Mpaas)) }
                }
                openProgressCallback.invoke(progress, state)
            }
        }
    }

    /**
     * Closes through the channel; teardown work then happens in the channel's onDestory.
     */
    open fun close() {
        channelImpl.close()
    }

    /**
     * Every send, open and close in this class goes through this channel, so subclasses must
     * provide it before any of those are called.
     */
    abstract val channelImpl: MpaasChannel;

    /**
     * Inner class, so each handler reaches the outer device, repository, rxLifeScope and
     * mpaasLifecycle directly. Subclasses override the open hooks, and they must implement
     * onUpdateFirmWare.
     */
    abstract inner class MpaasChannelBaseImpl : MpaasChannel() {

        /**
         * Protected and mutable so a subclass can swap the volume callback; it starts as
         * defaultVolumnListener.
         */
        protected var volumnListener: VolumnListener = defaultVolumnListener

        override fun onCreate() {
            super.onCreate()
            // The crash-log key joins the current millisecond time with the concrete class name,
            // so repeated lifecycle events on the same channel class are kept as separate entries.
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onCreate")
            // Steps the registry through ON_CREATE, ON_START and ON_RESUME, so it reaches RESUMED
            // as soon as the page is created and observers and rxLifeScope are active while the
            // page is shown.
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            // Passes this owner's lifecycle together with cmd4Listener, tying the server-push
            // registration to the page's lifetime.
            NetApi.addServerSendMessageToClientListener2(
                this@Mpaas.lifecycle,
                cmd4Listener
            )
        }

        /**
         * Mirrors onCreate: ON_PAUSE, ON_STOP and ON_DESTROY take the registry to DESTROYED, which
         * ends rxLifeScope work. It then releases Bluetooth and the player and refreshes this
         * device in the main list.
         */
        override fun onDestory() {
            super.onDestory()
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onDestory")
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            // Only uninstalls Bluetooth if some handler installed it, since a page may never have
            // sent the Bt init request.
            if (BtHelper.isInit()) {
                BtHelper.uninstall()
            }
            MpaasPlayer.destroy()
            // Resolving through MainViewModelStoreOwner returns the shared MainViewModel instance
            // rather than a new one, so the device list elsewhere sees this single-device update.
            // getDeviceId() must be non-null here, or !! throws.
            ViewModelProvider(
                MainViewModelStoreOwner,
                ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
            ).get(MainViewModel::class.java).updateSingleDevice(
                device.getDeviceId()!!,
                device.getDeviceNetType()
            )
        }

        /**
         * Reads param "type" as a string and converts it with toInt. A missing or non-numeric type
         * throws, is caught below, and leaves json empty. A type with no matching branch also
         * returns an empty json. The branches mix literals and companion constants, and each
         * literal equals the constant with the same meaning, for example 65 equals
         * RequestType_jump.
         */
        override fun onAcceptMessageFromTiny(event: H5Event, context: H5BridgeContext): JSONObject {
            val json = JSONObject()
            try {
                // Example: a request {"type":"97","msg":{"cmd":"0","play":"1","change":"id"}}
                // gives 97, which is routed to onMusicPlayAction.
                when (event.param.getString("type").toInt()) {
                    10000 -> onToWeb(event, context, json)
                    65 -> SkipUtils.skip(DeviceDetailsFragment(device)) // the page asks for the device's details
                    70 -> onGetFontMatrix(event, context, json)
                    80 -> on24GBoardcast(event, context, json)
                    RequestType_Open_TinyApp -> onCozyLifeOpenTinyApp(event, context, json)
                    1 -> onGetDeviceState(event, context, json)
                    RequestType_SEND_CMD -> onSendCmdToDeviceByType101(event, context, json)
                    2 -> onSendCmdToDevice(event, context, json)
                    Ble_JsToNative_RefreshIndex -> onThirdDeviceSaveDevice(event, context, json)
                    85 -> onGroupControlRegularUpdate(event, context, json)
                    86 -> onGroupControlTimingQuery(event, context, json)
                    7 -> onSwitchTheme(event, context, json)
                    10 -> onGetVersionAndSignal(event, context, json)
                    8 -> onUnbind(event, context, json)
                    100 -> onTouchFeedback(event, context, json)
                    96 -> onMusicList(event, context, json)
                    97 -> onMusicPlayAction(event, context, json)
                    98 -> onMusicPlaybackSync(event, context, json)
                    69 -> onFixDeviceName(event, context, json)
                    RequestType_Get_Bt_State -> onGetBtState(event, context, json)
                    RequestType_Bt_ToPair -> onBtToPair(event, context, json)
                    RequestType_Bt_ToConnect -> onBtToConnect(event, context, json)
                    RequestType_Bt_Init -> onBtInit(event, context, json)
                    RequestType_Bt_UnInit -> onBtUnInit(event, context, json)
                    RequestType_Bt_Send_File -> onBtSendFile(event, context, json)
                    91 -> onCollectDecibels(event, context, json)
                    92 -> onCheckMicrophonePermit(event, context, json)
                    93 -> onStartCollectionMicrophone(event, context, json)
                    94 -> onStopCollectionMicrophone(event, context, json)
                    95 -> onSincronizarAlFrente(event, context, json)
                    110 -> onUpdateFirmWare(event, context, json)
                    Ble_JsToNative_WriteCharacteristic -> onBleWriteCharacteristic(
                        event,
                        context,
                        json
                    )

                    Ble_JsToNative_ReadCharacteristic -> onBleReadCharacteristic(
                        event,
                        context,
                        json
                    )

                    Ble_JsToNative_ReadDescriptor -> onBleReadDescriptor(event, context, json)
                    Ble_JsToNative_SetNotify -> onBleSetNotify(event, context, json)
                    Ble_JsToNative_GetServices -> onBleGetServices(event, context, json)
                    Ble_JsToNative_GetRssi -> onBleGetRssi(event, context, json)
                    Ble_JsToNative_SetMtu -> onBleSetMtu(event, context, json)
                    Ble_JsToNative_DeviceGetInfo -> onBleDeviceGetInfo(event, context, json)
                    Ble_JsToNative_DisConnect -> onBleDisConnect(event, context, json)
                    Ble_JsToNative_Connect -> onBleConnect(event, context, json)
                    Ble_JsToNative_ChangeSystemBlueStatus -> onBleChangeSystemBlueStatus(
                        event,
                        context,
                        json
                    )

                    Ble_JsToNative_GetSystemBlueStatus -> onBleGetSystemBlueStatus(
                        event,
                        context,
                        json
                    )

                    Ble_JsToNative_StartScan -> onBleStartScan(event, context, json)
                    Ble_JsToNative_OpenTiny -> onOpenTiny(event, context, json)
                }
            } catch (e: Exception) {
                // Any handler exception is printed and swallowed, so the page always gets a reply
                // object, possibly empty, and a failing handler never tears down the bridge.
                e.printStackTrace()
            }
            return json
        }

        /**
         * Empty by default; device-specific channels fill it in.
         */
        open fun onGetDeviceState(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        /**
         * Takes the first string of msg.attr as the new page URL, stores it on the device, reopens
         * through the default open() that reads that URL, and saves it on the server. Example:
         * {"msg":{"attr":["url"]}}. A missing msg or attr does nothing, while an empty attr array
         * throws and is caught by the dispatcher.
         */
        open fun onSwitchTheme(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val msg = event.param.getJSONObject("msg")
            msg?.getJSONArray("attr")?.getString(0)?.let {
                device.setMpassUrl(it)
                this@Mpaas.open()
                rxLifeScope.launch {
                    // The save runs after the reopen has already started, so the page switches
                    // even if the server call fails.
                    repository.toFixDeviceMpaas(device.getDeviceId()!!, null, it).await()
                }
            }
        }

        /**
         * Builds {"data":{"signal":rssi,"mpVersion":...,"firmwareVersion":...}} and sends it
         * wrapped by getToTinyParmsCmd10. mpVersion is added only when the device has a page URL.
         * The device parameter shadows the outer property.
         */
        fun sendCmd10(
            device: Device,
            rssi: Int
        ) {
            val data: MutableMap<String, Any?> = mutableMapOf()
            data["signal"] = rssi
            device.getMpassUrl()?.let { data["mpVersion"] = MpaasApi.getAppVersion(it) }
            data["firmwareVersion"] = device.getFirmwareVersion()
            val json = JSONObject().apply { put("data", data) }.toJSONString()
            sendMessageToTiny(
                device.getToTinyParmsCmd10(json),
                "getDeviceData"
            )
        }

        /**
         * Replies twice: at once with signal 0, so the page gets the versions without waiting, and
         * again when getRssi calls back with the measured value.
         */
        open fun onGetVersionAndSignal(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            device?.let { dev ->
                sendCmd10(dev, 0)
                dev.getRssi {
                    sendCmd10(dev, it)
                }
            }
        }

        override fun onInitialize(coreNode: H5CoreNode?) {
            super.onInitialize(coreNode)
        }

        /**
         * Re-selects this page's channel whenever it comes back to the front, because opening
         * another device's page switched MpaasApi to that channel.
         */
        override fun onResume() {
            super.onResume()
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onResume")
            MpaasApi.changeChannel(this@Mpaas.channelImpl);
        }

        override fun onStop() {
            super.onStop()
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onStop")
        }

        /**
         * Replies with 1 or 0 for RECORD_AUDIO. Below API 23 there are no runtime permissions, so
         * it always reports 1. If the permission is missing, it asks through PermissionX. When
         * there is no top activity, or it is not a FragmentActivity, no reply is sent at all.
         */
        open fun onCheckMicrophonePermit(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (AppInit.context
                        .checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityUtils.getTopActivity()?.let {
                        if (!(it is FragmentActivity)) {
                            return
                        }
                        // The reply is based on whether RECORD_AUDIO is in grantedList, so a
                        // denial sends 0.
                        PermissionX.init(it)
                            .permissions(Manifest.permission.RECORD_AUDIO)
                            .request { allGranted, grantedList, deniedList ->
                                sendIsHasPermission(grantedList.contains(Manifest.permission.RECORD_AUDIO))
                            }
                    }
                } else {
                    sendIsHasPermission(true)
                }
            } else {
                sendIsHasPermission(true)
            }
        }

        /**
         * Sends {"msg":{"data":{"92":1}}} or the same with 0. The key is
         * RequestType_CheckMicrophonePermit as a string, and unlike the font reply, no "type"
         * field is set.
         */
        private fun sendIsHasPermission(hasPermission: Boolean) {
            sendMessageToTiny(
                JSONObject().fluentPut(
                    "msg",
                    JSONObject().fluentPut(
                        "data",
                        JSONObject().fluentPut(
                            RequestType_CheckMicrophonePermit.toString(),
                            if (hasPermission) 1 else 0
                        )
                    )
                )
            )
        }

        open fun onCollectDecibels(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        /**
         * Each concrete channel must implement firmware updating, since there is no default.
         */
        abstract fun onUpdateFirmWare(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        )

        /**
         * Unbinds on the server, then closes the page. close runs only after unbindDevice returns
         * inside the same coroutine.
         */
        open fun onUnbind(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            rxLifeScope.launch {
                repository.unbindDevice(device.getDeviceId()!!)
                close()
            }
        }

        open fun onGroupControlRegularUpdate(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onGroupControlTimingQuery(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        /**
         * Opens another device's page. Params are flattened into a query string, for example
         * {"a":1,"b":"x"} becomes "a=1&b=x", and an empty or missing params object gives "". If
         * the device is not known locally, the user's device list is refreshed and the lookup
         * tried once more. If it is still missing, nothing opens.
         */
        private fun onCozyLifeOpenTinyApp(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val data = event.param.getJSONObject("msg")
            if (data != null) {
                val deviceId = data.getString("deviceId")
                val mpaasUrl = data.getString("mpaasUrl")
                val params = data.getJSONObject("params") ?: JSONObject()
                val device = DeviceManage.findDeviceById(deviceId)
                // StringBuffer.removeSuffix returns a CharSequence, so toString is needed to get
                // the String that open expects.
                val queryParams = StringBuffer().run {
                    params.forEach { append("${it.key}=${it.value}&") }
                    removeSuffix("&").toString()
                }
                if (device != null) {
                    // Opening through the other device's Mpaas makes MpaasApi switch to that
                    // device's channel.
                    device.mpaas?.open(mpaasUrl, queryParams)
                } else {
                    CozyLifeApplication.mainVM.updateUserDeviceList(false) {
                        DeviceManage.findDeviceById(deviceId)?.mpaas?.open(mpaasUrl, queryParams)
                    }
                }
            }
        }

        /**
         * Renames this page's device: it updates the local name and the title bar only when
         * devName is present, then sends the name to the server under this device's id. The
         * onStart and onFinally blocks are empty.
         */
        private fun onFixDeviceName(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val devName = event.param?.getJSONObject("msg")?.getString("devName")
            val deviceId = event.param?.getJSONObject("msg")?.getString("deviceId")
            devName?.let {
                device.setDeviceName(devName)
                event.h5page.h5TitleBar.setTitle(devName)
            }
            rxLifeScope.launch({
                repository.fixDeviceName(device.getDeviceId()!!, devName!!)
            }, onStart = {
            }, onFinally = {
            })
        }

        open fun onSendCmdToDeviceByType101(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onThirdDeviceSaveDevice(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            tryCatch {
            }
        }

        open fun onSincronizarAlFrente(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        /**
         * skipUrl is read from the top level of param, not from msg. If it is absent, nothing
         * happens.
         */
        private fun onToWeb(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val skipUrl = event.param.getString("skipUrl")
            skipUrl?.let { SkipUtils.skipToWebview(it) }
        }

        /**
         * Returns a 16-pixel bitmap for each character in msg.str, keyed by the character, as
         * {"type":70,"msg":{"data":{"str":{"A":[rows...]}}}}. Characters with codes up to 255 come
         * from the ASCII font file, with each row joined into one string and padded with "0000" on
         * both sides. Other characters come from the GB2312 font file. A repeated character just
         * overwrites its entry with the same rows.
         */
        open fun onGetFontMatrix(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val str = event.param.getJSONObject("msg").getString("str");
            val resultMsg = JSONObject()
            for (i in str.indices) {
                val c = str[i]
                // Compares character codes, so Latin-1 characters such as 'é' also take the ASCII
                // path.
                if (c <= 255.toChar()) {
                    Font16().drawAsciiString(c.toString(), "font/ASC16")
                        .map { it.joinToString("").run { "0000${this}0000" } }
                        .let { resultMsg.put(c.toString(), it) }
                } else {
                    Font16().drawGb2312String(c.toString(), "font/hzk16宋体")
                        .let {
                            // The font helper marks a character it cannot draw with -1 in the
                            // first cell, and such a character is sent as an empty array rather
                            // than rows.
                            if (it[0][0] == -1) {
                                resultMsg.put(c.toString(), JSONArray())
                            } else {
                                it.map { it.joinToString("") }
                                    .let { resultMsg.put(c.toString(), it) }
                            }
                        }
                }
            }
            sendMessageToTiny(
                JSONObject().fluentPut(
                    "type",
                    RequestType_Font
                ).fluentPut(
                    "msg", JSONObject().fluentPut(
                        "data", JSONObject().fluentPut("str", resultMsg)
                    )
                )
            )
        }

        /**
         * Returns its argument unchanged unless a subclass overrides it.
         */
        open fun onShowint(INTINT: String): String {
            return INTINT
        }

        open fun on24GBoardcast(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        /**
         * Sends the stored music list as {"data":[...]} built by getToTinyParams with cmd
         * RequestType_MusicList. When that builder returns null, nothing is sent.
         */
        open fun onMusicList(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            StoreUtils.getMusics()
            val msg = device.getToTinyParams(
                -1,
                data = JSONObject().apply {
                    put("data", JSON.toJSON(StoreUtils.getMusics()))
                }.toJSONString(), cmd = RequestType_MusicList
            )
            msg?.let {
                sendMessageToTiny(it)
            }
        }

        /**
         * 同步播放器信息至tiny
         */
        open fun onMusicPlaybackSync(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            // When something is playing, it reports that track's id as m_id and the player's
            // current position as seek. Otherwise it sends {"data":{}}. getToTinyParams must
            // return non-null here, or !! throws.
            sendMessageToTiny(
                device.getToTinyParams(
                    -1,
                    data = JSONObject().fluentPut("data", JSONObject().apply {
                        MpaasPlayer.getPlayMusic()?.let {
                            put("m_id", it.id)
                            put("seek", MpaasPlayer.currentPostion())
                        }
                    }).toJson(), cmd = RequestType_MusicPlaybackSync
                )!!
            )
        }

        /**
         * cmd "0" pauses when play is "0", and otherwise plays track change from seek, replying
         * {"data":{"play":1}} with cmd 97 once playback starts. cmd "2" plays without that reply.
         * cmd "3" maps repeatMode "2" to mode 0 and "3" to mode 1. Any other cmd or repeatMode is
         * ignored, and a missing seek reads as 0.
         */
        open fun onMusicPlayAction(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            event.param.getJSONObject("msg").run {
                // Inside run, this is the JSONObject, so the outer Mpaas is captured under this
                // name for the playback callback to reach its device.
                val url = this@Mpaas
                val change = getString("change");
                val cmd = getString("cmd")
                val play = getString("play")
                val seek = getIntValue("seek")
                val repeatMode = getString("repeatMode")
                cmd?.let {
                    when (it) {
                        "0" -> {
                            if (play == "0") {
                                MpaasPlayer.pause()
                            } else {
                                MpaasPlayer.playMusicById(
                                    change,
                                    seek,
                                ) {
                                    sendMessageToTiny(
                                        url.device.getToTinyParams(
                                            -1,
                                            data = JSONObject().fluentPut(
                                                "data",
                                                JSONObject()
                                                    .fluentPut("play", 1)
                                            ).toJSONString(),
                                            cmd = RequestType_MusicPlayAction
                                        )!!
                                    )
                                }
                            }
                        }

                        "2" -> {
                            MpaasPlayer.playMusicById(change, seek)
                        }

                        "3" -> {
                            if (repeatMode == "2") {
                                MpaasPlayer.setMusicMode(0)
                            } else if (repeatMode == "3") {
                                MpaasPlayer.setMusicMode(1)
                            }
                        }
                    }
                }
            }
        }

        open fun onOpenTiny(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        /**
         * Installs Bluetooth and forwards helper events to the page: errors go out as type 109
         * with errorCode, and connection changes go out as type 103. For example, connected but
         * not bonded sends {"type":103,"msg":{"data":{"isPair":false,"isConnect":true}}}. The
         * results of connect and pair requests arrive only through these callbacks.
         */
        open fun onBtInit(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            BtHelper.install()
            BtHelper.setReportErrorCallback { errorCode, _ ->
                sendMessageToTiny(
                    "{" +
                            "\"type\":109" +
                            ",\"msg\":{" +
                            "\"data\":{" +
                            "\"errorCode\":${errorCode}" +
                            "}" +
                            "}" +
                            "}"
                )
            }
            BtHelper.setConnectStatusChangedCallback { isConnect, isBond ->
                sendMessageToTiny(
                    "{" +
                            "\"type\":103" +
                            ",\"msg\":{" +
                            "\"data\":{" +
                            "\"isPair\":${isBond}" +
                            ",\"isConnect\":${isConnect}}}}"
                )
            }
        }

        open fun onBtUnInit(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            BtHelper.uninstall()
        }

        open fun onBtSendFile(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // The == true comparison treats a missing isCancel as false, so the send goes ahead.
            if (event.param.getJSONObject("msg").getBoolean("isCancel") == true) {
                BtHelper.stopSendFile()
                return
            }
            val btMac = event.param.getJSONObject("msg").getString("bt_mac")
            val filePath = event.param.getJSONObject("msg").getString("filePath")
            val file = File(filePath)
            // A missing file is reported as type 109 with ERROR_NOTFOUND_FILE, and no transfer
            // starts.
            if (!file.exists()) {
                sendMessageToTiny(
                    "{" +
                            "\"type\":109" +
                            ",\"msg\":{" +
                            "\"data\":{" +
                            "\"errorCode\":${BtHelper.ERROR_NOTFOUND_FILE}" +
                            "}" +
                            "}" +
                            "}"
                )
                return
            }
            // The whole file is read into memory and its length passed as an Int. Progress goes
            // out as type 106: -1 on start, a bare offset on correctOffset, and "offset/total" on
            // progress, for example 512/2048. onFinish sends nothing.
            BtHelper.startSendFile(
                btMac,
                file.readBytes(),
                file.length().toInt(),
                file.name,
                object : BtSendFileStatusCallback {
                    override fun onStart() {
                        sendMessageToTiny(
                            "{" +
                                    "type:106" +
                                    ",msg:{" +
                                    "data:{" +
                                    "progress:-1" +
                                    "}" +
                                    "}" +
                                    "}"
                        )
                    }

                    override fun correctOffset(offset: Int) {
                        sendMessageToTiny(
                            "{" +
                                    "type:106" +
                                    ",msg:{" +
                                    "data:{" +
                                    "progress:${offset}" +
                                    "}" +
                                    "}" +
                                    "}"
                        )
                    }

                    override fun onProgress(offset: Int, total: Int) {
                        sendMessageToTiny(
                            "{" +
                                    "type:106" +
                                    ",msg:{" +
                                    "data:{" +
                                    "progress:${offset}/${total}" +
                                    "}" +
                                    "}" +
                                    "}"
                        )
                    }

                    override fun onFinish() {
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        sendMessageToTiny(
                            "{" +
                                    "type:109" +
                                    ",msg:{" +
                                    "data:{" +
                                    "errorCode:${errorCode}" +
                                    "}" +
                                    "}" +
                                    "}"
                        )
                    }
                })
        }

        /**
         * A request arriving while a connect is already in progress is dropped without a reply. If
         * the link is already in the requested state, the current pair and connect state is
         * reported as type 103 instead. Otherwise it connects or disconnects, and the outcome
         * arrives through the onBtInit callback. A missing isConnect throws when unboxed, and the
         * dispatcher catches it.
         */
        open fun onBtToConnect(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val btMac = event.param.getJSONObject("msg").getString("bt_mac")
            val isConnect: Boolean = event.param.getJSONObject("msg").getBoolean("isConnect")
            if (BtHelper.isConnecting(btMac) == true) {
                return
            }
            if (BtHelper.isConnect(btMac) == isConnect) {
                sendMessageToTiny(
                    "{" +
                            "\"type\":103" +
                            ",\"msg\":{" +
                            "\"data\":{" +
                            "\"isPair\":${BtHelper.isBond(btMac)}" +
                            ",\"isConnect\":${BtHelper.isConnect(btMac)}}}}"
                )
                return
            }
            if (isConnect) {
                BtHelper.connect(btMac)
            } else {
                BtHelper.disconnect(btMac)
            }
        }

        /**
         * Works like onBtToConnect but for bonding: a request made while bonding is in progress is
         * ignored, one that matches the current bond state is answered at once, and otherwise
         * bonding is created or cancelled.
         */
        open fun onBtToPair(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val btMac = event.param.getJSONObject("msg").getString("bt_mac")
            val isPair: Boolean = event.param.getJSONObject("msg").getBoolean("isPair")
            if (BtHelper.isBonding(btMac)) {
                return
            }
            if (BtHelper.isBond(btMac) == isPair) {
                sendMessageToTiny(
                    "{" +
                            "\"type\":103" +
                            ",\"msg\":{" +
                            "\"data\":{" +
                            "\"isPair\":${isPair}" +
                            ",\"isConnect\":${BtHelper.isConnect(btMac)}}}}"
                )
                return
            }
            if (isPair) {
                BtHelper.createBond(btMac)
            } else {
                BtHelper.cancelBond(btMac)
            }
        }

        /**
         * Replies type 103 with whatever getBtDeviceInfo returns. When there is no info for that
         * address, no reply is sent.
         */
        open fun onGetBtState(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val btMac = event.param.getJSONObject("msg").getString("bt_mac")
            val btInfo = BtHelper.getBtDeviceInfo(btMac)
            btInfo ?: return
            sendMessageToTiny(
                JSONObject().fluentPut(
                    "type",
                    103
                ).fluentPut(
                    "msg",
                    JSONObject().fluentPut("data", btInfo)
                )
            )
        }

        open fun onTouchFeedback(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // Vibrates once for the fixed value 50 on every feedback request, regardless of the
            // request's contents.
            VibrateUtils.vibrateByVar(50.toLong())
        }

        /**
         * This and the BLE, command and microphone handlers below are empty defaults, so those
         * request types get an empty reply unless a subclass overrides them.
         */
        open fun onBleSetMtu(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        open fun onBleGetRssi(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        open fun onBleGetServices(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        open fun onBleSetNotify(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        open fun onBleReadDescriptor(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleReadCharacteristic(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleWriteCharacteristic(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        open fun onStartCollectionMicrophone(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onStopCollectionMicrophone(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleGetSystemBlueStatus(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleChangeSystemBlueStatus(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleDeviceGetInfo(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleStartScan(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleDisConnect(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }

        open fun onBleConnect(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }
    }

    /**
     * Request type codes shared by the dispatcher and by outgoing replies. Some are reused as
     * reply types: 103 for Bluetooth state and 106 for file progress. The error type 109 has no
     * constant here.
     */
    companion object {
        const val To_Web = 10000
        const val RequestType_DeviceState = 1
        const val RequestType_DeviceOperation = 2
        const val RequestType_SwitchTheme = 7
        const val RequestType_Unbind = 8
        const val RequestType_GetVersionAndSignal = 10
        const val RequestType_jump = 65
        const val RequestType_BleBoardcast24G = 80
        const val RequestType_GoupUpdateTimer = 85
        const val RequestType_GoupGetTimer = 86
        const val RequestType_FixDeviceName = 69
        const val RequestType_Font = 70
        const val RequestType_MusicList = 96
        const val RequestType_MusicPlayAction = 97
        const val RequestType_MusicPlaybackSync = 98
        const val RequestType_TouchFeedback = 100
        const val RequestType_Open_TinyApp = 102
        const val RequestType_SEND_CMD = 101
        const val RequestType_Get_Bt_State = 103
        const val RequestType_Bt_ToPair = 104
        const val RequestType_Bt_ToConnect = 105
        const val RequestType_Bt_Send_File = 106
        const val RequestType_Bt_Init = 107
        const val RequestType_Bt_UnInit = 108
        const val RequestType_SincronizarAlFrente = 95
        const val RequestType_Collect_Decibels = 91
        const val RequestType_CheckMicrophonePermit = 92
        const val RequestType_StartCollectionMicrophone = 93
        const val RequestType_StopCollectionMicrophone = 94
        const val RequestType_UpdateFirmware = 110

        /**
         * Codes for BLE requests from the page, numbered 1000 to 1014. RefreshIndex, 1012, is
         * routed to onThirdDeviceSaveDevice.
         */
        const val Ble_JsToNative_WriteCharacteristic = 1000
        const val Ble_JsToNative_ReadCharacteristic = 1001
        const val Ble_JsToNative_ReadDescriptor = 1002
        const val Ble_JsToNative_SetNotify = 1003
        const val Ble_JsToNative_GetServices = 1004
        const val Ble_JsToNative_GetRssi = 1005
        const val Ble_JsToNative_SetMtu = 1006
        const val Ble_JsToNative_DeviceGetInfo = 1007
        const val Ble_JsToNative_DisConnect = 1008
        const val Ble_JsToNative_Connect = 1009
        const val Ble_JsToNative_ChangeSystemBlueStatus = 1010
        const val Ble_JsToNative_GetSystemBlueStatus = 1011
        const val Ble_JsToNative_RefreshIndex = 1012
        const val Ble_JsToNative_StartScan = 1013
        const val Ble_JsToNative_OpenTiny = 1014
    }
}
