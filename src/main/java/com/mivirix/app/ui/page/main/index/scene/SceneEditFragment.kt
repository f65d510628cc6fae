/*
 * Edits an existing scene: it shows the scene's name, background and chosen devices, lets the user
 * change them, and on save collects a property payload for each chosen device before sending the
 * edited scene to the repository. selectMap, keyed by device or group id, is the shared selection
 * state. It is filled from the scene's endpoints in onLazyLoad, handed to SceneAddDeviceFragment
 * for additions, trimmed by long-press removal in the view holder, and read again through
 * getSelectDevices on every resume. On save, per-device BLE, WiFi and server listeners are
 * registered before the polling coroutine starts querying, so replies land in the synchronized
 * payloads map. Those listeners are removed when the coroutine ends and again in onDestroyView.
 */
package com.mivirix.app.ui.page.main.index.scene

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.mpaas.cnav.SceneTinyTitleView
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SceneUtils
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.isSwitchEnable
import com.mivirix.app.lib.utils.noEscapePayload
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifySceneName
import com.mivirix.app.lib.utils.vibrateByVar
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseQuickAdapter
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.AlertDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.app.ui.page.alert.SelectSceneBgDialog
import com.mivirix.common.utils.VibrateUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.net.utils.sendSearchDeviceProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import rxhttp.wrapper.exception.ParseException
import java.util.Collections

@LayoutId(R.layout.fragment_scene_edit)
class SceneEditFragment : BaseVmFragment {

    /**
     * The BindView fields are lateinit, so reading any of them before it has been bound throws
     * UninitializedPropertyAccessException.
     */
    @BindView(R.id.scene_name)
    lateinit var uiSceneName: TextView

    @BindView(R.id.scene_bg)
    lateinit var uiSceneBg: ImageView

    @BindView(R.id.scene_device_list)
    lateinit var uiList: RecyclerView

    @BindView(R.id.scene_save)
    lateinit var uiButton: RadiusButton

    /**
     * Created lazily on first access, which happens in onLazyLoad when it is attached to uiList.
     */
    val listAdapter: SelectDeviceAdapter by lazy { SelectDeviceAdapter() }

    /**
     * Maps a device or group id to whether it is selected. Removal deletes the key rather than
     * storing false, and every reader checks for true, so a missing key and false both mean not
     * selected. The same map instance is passed to SceneAddDeviceFragment, and onResume rebuilds
     * the list from it.
     */
    private val selectMap = mutableMapOf<String, Boolean>()

    /**
     * Written concurrently by the listener callbacks and by the polling loop on Dispatchers.IO,
     * hence the synchronized wrapper. A null value counts as no payload yet, so a device whose
     * payload comes out null is still treated as pending by the polling loop.
     */
    private val payloads: MutableMap<String, Map<String, Any?>?> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Overwritten in onLazyLoad from iconCode or from saved state, where a missing key yields -1.
     * It is sent as a string for the icon on save.
     */
    private var currentSelectBgIndex = 1
    /**
     * Holds the edited name, which can differ from sceneNewPo.sceneName. onSaveInstanceState reads
     * it, so it must be assigned in onLazyLoad first.
     */
    private lateinit var sceneName: String
    /**
     * Leaves sceneNewPo unset, so onLazyLoad can only work if saved state supplies it.
     */
    constructor() : super()
    constructor(sceneNewPo: SceneNewPo) : super() {
        this.sceneNewPo = sceneNewPo
    }

    /**
     * Saves the scene as JSON, together with the chosen background and the edited name. selectMap
     * is not saved; after recreation it is rebuilt from the restored scene's endpoints.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("sceneNewPo", sceneNewPo.toJson())
        outState.putInt("currentSelectBgIndex", currentSelectBgIndex)
        outState.putString("sceneName", sceneName)
    }

    @SuppressLint("SetTextI18n")
    override fun onLazyLoad() {
        super.onLazyLoad()
        // A local copy lets the null check smart-cast, which the inherited property would not
        // allow.
        val instanceState = instanceState
        if (instanceState != null){
            sceneNewPo = JSONObject.parseObject(instanceState.getString("sceneNewPo", "")).toJavaObject(SceneNewPo::class.java)
            currentSelectBgIndex = instanceState.getInt("currentSelectBgIndex",-1)
            sceneName = instanceState.getString("sceneName","")
        } else {
            sceneName = sceneNewPo.sceneName
            // toInt throws NumberFormatException if iconCode is not a plain integer string.
            currentSelectBgIndex = sceneNewPo.iconCode.toInt()
        }
        // The header keeps the scene's stored name, while uiSceneName shows the possibly edited
        // one.
        setHeadCommonTvHeadEvent(sceneNewPo.sceneName, null)
        uiSceneName.text = sceneName
        // After a restore, the image comes from the saved index, because the user may have picked
        // a background other than sceneNewPo.bgRes.
        if (instanceState != null) uiSceneBg.setImageResource(SceneUtils.getSceneRes(currentSelectBgIndex.toString()))
        else uiSceneBg.setImageResource(sceneNewPo.bgRes)
        // Group ids and device ids share one map. Endpoints with a null id are skipped by
        // return@forEach.
        sceneNewPo.deviceGroupEndpoint?.forEach { selectMap[it.groupId ?: return@forEach] = true }
        sceneNewPo.deviceEndpoint?.forEach { selectMap[it.deviceId ?: return@forEach] = true }
        uiList.run {
            adapter = listAdapter
            listAdapter.setNewInstance(getSelectDevices())
            layoutManager = LinearLayoutManager(context)
            // With no selected devices, the list shows only this inflated head view, which opens
            // the same picker as onClickAdd.
            listAdapter.isUseEmpty = true
            val head = LayoutInflater.from(context)
                .inflate(R.layout.item_scene_head_dash, this, false)
            head.setOnClickListener {
                skipToFragment(
                    SceneAddDeviceFragment(
                        selectMap
                    )
                )
            }
            listAdapter.setEmptyView(head)
        }

    }

    /**
     * Refreshes after returning from SceneAddDeviceFragment, so additions made to the shared
     * selectMap appear.
     */
    override fun onResume() {
        super.onResume()
        listAdapter.setNewInstance(getSelectDevices())
    }

    private lateinit var sceneNewPo: SceneNewPo

    /**
     * Keeps DeviceManage.allDevice order, not selection order. Selected ids with no matching entry
     * in allDevice are not listed.
     */
    private fun getSelectDevices(): MutableList<Device>{
        val list = DeviceManage.allDevice.filter {
            selectMap[it.deviceId] == true
        }
        return list.toMutableList()
    }

    @OnClick(R.id.scene_add)
    fun onClickAdd() {
        skipToFragment(
            SceneAddDeviceFragment(
                selectMap
            )
        )
    }

    @OnClick(R.id.scene_name_con)
    fun onClickNameCon() {
        // verifySceneName returns a message for an invalid name, which is shown as a toast and
        // leaves the name unchanged. A null result accepts the text.
        EditDialog(this, title = getString(R.string.app_text532), onConfirmListener = { txt: String ->
            verifySceneName(txt)?.let { ToastUtils.show(it) } ?: run {
                sceneName = txt
                uiSceneName.text = txt
            }
        }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_bg)
    fun onClickSceneBg() {
        // The chosen background is shown at once but is only persisted by onClickSceneBg's later
        // save.
        SelectSceneBgDialog(this, currentSelectBgIndex) {
            currentSelectBgIndex = it
            uiSceneBg.setImageResource(SceneUtils.getSceneRes(it.toString()))
        }.showPopupWindow()
    }

    /**
     * Only result codes 2 and 10 are treated as carrying properties, and the result is cast on
     * that basis. Storing the properties marks the device as answered for the polling loop.
     */
    val bleListener = { code: Int, bleCmdResult: BleCmdResult, dev: Device ->
        if (code == 2 || code == 10) {
            bleCmdResult as BleCmd2Or3Or10Result
            payloads[dev.deviceId!!] = bleCmdResult.propertys
        }
        Unit
    }

    /**
     * Takes msg.data from any WiFi message of the device, whatever its command.
     */
    val wifiListener = { data: JSONObject, dev: Device ->
        val msg = data.getJSONObject("msg")
        msg?.getJSONObject("data")?.let {
            payloads[dev.deviceId!!] = it
        }
        Unit
    }

    /**
     * The server message is a JSON string. Only cmd 2 is used as a property reply.
     */
    val serverListener = { map: MutableMap<String, String>, dev: Device ->
        val msg = map["message"]
        msg?.let { message ->
            val jsonObject = JSONObject.parseObject(message)
            if (jsonObject.getIntValue("cmd") == 2) {
                jsonObject.getJSONObject("msg")?.getJSONObject("data")?.let {
                    payloads[dev.deviceId!!] = it
                }
            }
        }
        Unit
    }


    @SuppressLint("CheckResult")
    @PreventQuickOnClick(R.id.scene_save)
    fun onClickSceneSave() {
        // Applies the same name check as the edit dialog, since the name may be invalid from the
        // start.
        verifySceneName(sceneName)?.let { ToastUtils.show(it) } ?: run {
            // Keeps only entries marked true.
            val select = selectMap.filter { (k, v) -> v }
            if (select.isEmpty()) {
                AlertDialog(
                    context,
                    dialogContent = getString(R.string.app_text542)
                ).showPopupWindow()
                return
            }
            // Payloads are cleared so every save collects fresh state. Because the map is empty
            // here, the filter below reduces to the selected devices still known to DeviceManage.
            payloads.clear()
            // Devices that are offline take the payload stored in the scene during polling below.
            val needSearchList = select.filter { (id, e) ->
                val res = e && this.payloads[id] == null && (DeviceManage.findDeviceById(id) != null)
                res
            }


            // The listener set depends on net type. BLE devices get the BLE result listener, while
            // WIFI and WIFI_BLE get both the server and the direct WiFi listener, because a reply
            // may come by either route. Other net types get no listener.
            needSearchList.forEach { (id) ->
                val findDeviceById = DeviceManage.findDeviceById(id) ?: return@forEach
                when (findDeviceById.deviceNetType) {
                    DeviceNetType.BLE -> {
                        NetApi.addBleCmdResultListener(
                            lifecycle,
                            id,
                            bleListener
                        )
                    }
                    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            id,
                            serverListener
                        )
                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            id,
                            wifiListener
                        )
                    }
                    else -> {}
                }
            }

            // The four lambdas are the body, the error handler, the start hook (shows the loading
            // dialog) and the finally hook (removes listeners and hides the dialog).
            rxLifeScope.launch({
                // The 15-second limit covers only the polling. If it is exceeded,
                // TimeoutCancellationException reaches the error lambda and toEditScene is not
                // called. The loading dialog is given 20 seconds.
                withTimeout(15 * 1000L) {
                    withContext(Dispatchers.IO) {
                        // Poll until every device has a payload: offline devices use the saved scene payload,
                        // online ones are queried and answer through the listeners
                        while (true) {
                            // Each pass handles only the devices still without a payload.
                            val notSearchIds = needSearchList.filter { (id, e) ->
                                e && this@SceneEditFragment.payloads[id] == null
                            }
                            notSearchIds.forEach { (id, e) ->
                                val findDeviceById = DeviceManage.findDeviceById(id) ?: return@forEach
                                // A checkOnline of 0 takes the payload stored in the scene for
                                // that group or device. For any other value, groups and single
                                // devices are handled in the branches below.
                                if(findDeviceById.checkOnline == 0){
                                    if(findDeviceById is GroupDevice){
                                        val payload = sceneNewPo.deviceGroupEndpoint.find { it.groupId == findDeviceById.deviceId }?.noEscapePayload
                                        payloads[findDeviceById.deviceId!!] = JSONObject.parseObject(payload)
                                    }else{
                                        val payload = sceneNewPo.deviceEndpoint.find { it.deviceId == findDeviceById.deviceId }?.noEscapePayload()
                                        payloads[findDeviceById.deviceId!!] = JSONObject.parseObject(payload)
                                    }
                                }else if(findDeviceById is GroupDevice){
                                    // Online groups are read from the repository rather than
                                    // queried. An empty result gets the single entry "1" = 1, so
                                    // the group counts as answered.
                                    val groupDeviceProperty = repository.getGroupDeviceProperty(findDeviceById.deviceId!!)
                                    if (groupDeviceProperty.isNullOrEmpty()) {
                                        groupDeviceProperty["1"] = 1
                                    }
                                    payloads[findDeviceById.deviceId!!] = groupDeviceProperty
                                }else{
                                    // Sends the query again on every pass, that is every 2
                                    // seconds, until a listener stores the reply.
                                    findDeviceById.sendSearchDeviceProperty()
                                }
                            }
                            // Example: with three pending devices, an offline one and a group are
                            // filled on the first pass, and a BLE reply arrives after 3 s. Pass
                            // one leaves one id, pass two at 2 s queries again, and pass three at
                            // 4 s finds it filled and breaks.
                            val namPayloadIds =
                                needSearchList.mapValues { (id, e) ->
                                    e && payloads[id] == null
                                }.filterValues { it }
                            if (namPayloadIds.isEmpty()) break
                            delay(2 * 1000L)
                        }
                    }
                }


                val deviceEndpoints = mutableListOf<SceneNewPo.DeviceEndpointItem>()
                val groupEndpoints = mutableListOf<SceneNewPo.GroupEndpointItem>()
                // The copy is taken under the map's own lock, because iterating a synchronizedMap
                // is not synchronized and listeners may still be writing.
                synchronized(payloads) { payloads.toMap() }.forEach { (id, payload) ->
                    val device = DeviceManage.findDeviceById(id) ?: return@forEach
                    if (device is GroupDevice) {
                        val groupEndpointItem = SceneNewPo.GroupEndpointItem()
                        groupEndpointItem.groupId = id
                        groupEndpointItem.payload = payload?.toJson()
                        groupEndpoints.add(groupEndpointItem)
                    } else {
                        val deviceEndpointItem = SceneNewPo.DeviceEndpointItem()
                        deviceEndpointItem.deviceId = id
                        deviceEndpointItem.payload = payload?.toJson()
                        deviceEndpoints.add(deviceEndpointItem)
                    }
                }
                // await suspends until the request ends. A failure goes to the error lambda,
                // skipping the toast, the list refresh and finish.
                repository.toEditScene(
                    sceneNewPo.sceneId.toString(),
                    sceneName,
                    currentSelectBgIndex.toString(),
                    deviceEndpoints.toTypedArray(),
                    groupEndpoints.toTypedArray()
                ).await()
                ToastUtils.show(getString(R.string.app_text540))
                mainVM.updateSceneList()
                // The finally lambda repeats this removal, so listeners are also removed after an
                // error or timeout.
                needSearchList.filter { it.value }.forEach {
                    NetApi.rmBleCmdResultListener(it.key, bleListener)
                    NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
                    NetApi.rmServerSendMessageToClientListener(it.key, serverListener)
                }
                activity?.finish()
            }, {
                // ParseException and other errors both show their message; a timeout shows its own
                // string instead.
                when (it) {
                    is ParseException -> {
                        ToastUtils.show(it.message)
                    }
                    is TimeoutCancellationException -> {
                        ToastUtils.show(getString(R.string.app_text539))
                    }
                    else -> {
                        ToastUtils.show(it.message)
                    }
                }
            }, {
                showLoadingDialog(20 * 1000L)
            }, {
                needSearchList.filter { it.value }.forEach {
                    NetApi.rmBleCmdResultListener(it.key, bleListener)
                    NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
                    NetApi.rmServerSendMessageToClientListener(it.key, serverListener)
                }
                hideLoadingDialog()
            })
        }

    }


    /**
     * Removes the three listeners for every selected id, including those registered by a save
     * still running when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        selectMap.filter { it.value }.forEach {
            NetApi.rmBleCmdResultListener(it.key, bleListener)
            NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
            NetApi.rmServerSendMessageToClientListener(it.key, serverListener)

        }
    }


    /**
     * Binds a device row and keeps its mask and switch in step with the device's online and open
     * observers.
     */
    inner class SelectDeviceAdapter : ZqsBaseQuickAdapter<Device, SelectViewHolder>() {
        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SelectViewHolder {
            return SelectViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_scene_device_list, parent, false)
            )
        }

        override fun convert(holder: SelectViewHolder, device: Device) {
            super.convert(holder, device)
            holder.boundDevice = device
            // Observers are tagged with the device id and cleared before adding new ones, so
            // binding the same device again does not stack observers.
            device.openObverse.deleteObserverByTag(device.deviceId)
            device.onlineObverse.deleteObserverByTag(device.deviceId)
            device.onlineObverse.addObserver(
                lifecycle,
                device.deviceId
            ) { _, _ ->
                if (holder.boundDevice !== device) return@addObserver
                // A checkOnline of 1 hides the mask; any other value shows it.
                if (device.checkOnline == 1) {
                    holder.uiMask.visibility = View.GONE
                } else {
                    holder.uiMask.visibility = View.VISIBLE
                }
            }
            device.openObverse.addObserver(lifecycle, device.deviceId) { _, _ ->
                if (holder.boundDevice !== device) return@addObserver
                holder.uiSwitch.setImageResource(
                    if (device.checkOpen == 1) {
                        R.mipmap.app_index_power_on
                    } else {
                        R.mipmap.app_index_power_offline
                    }
                )
                holder.uiStatus.text =
                    if (device.checkOpen == 1) getResString(R.string.app_text530) else getResString(
                        R.string.app_text531
                    )
            }
        }

    }

    /**
     * Holds one row's views. boundDevice records which device the row shows now, for the observers
     * set up in convert.
     */
    inner class SelectViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {

        var uiIcon: ImageView = itemView.findViewById(R.id.item_scene_device_image)

        var uiName: TextView = itemView.findViewById(R.id.item_secne_setting_device_name)

        var uiStatus: TextView = itemView.findViewById(R.id.item_secne_status)

        var uiSwitch: ImageView = itemView.findViewById(R.id.item_scene_switch)

        var uiMask: View = itemView.findViewById(R.id.index_device_list_mask)

        var boundDevice: Device? = null

        val uiDeviceCon: View = view.findViewById(R.id.device_item_con)

        val uiGroup: View = view.findViewById(R.id.group_iv)

        @SuppressLint("SetTextI18n")
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)

            GlideApp.with(itemView).load(device.deviceModelIcon).into(uiIcon)
            uiName.text = device.deviceName
            uiStatus.text =
                if (device.checkOpen == 1) getResString(R.string.app_text530) else getResString(
                    R.string.app_text531
                )
            // INVISIBLE keeps the switch's space in the row, so the layout does not shift between
            // devices.
            if (device.isSwitchEnable()) {
                uiSwitch.visibility = View.VISIBLE
                val res =
                    if (device.checkOpen == 1) {
                        R.mipmap.app_index_power_on
                    } else {
                        R.mipmap.app_index_power_offline
                    }
                GlideApp
                    .with(itemView)
                    .load(res)
                    .into(uiSwitch)
            } else {
                uiSwitch.visibility = View.INVISIBLE
            }
            // A checkOpen of 0 turns the device on; any other value turns it off. Each tap
            // vibrates for 50 ms.
            uiSwitch.setOnClickListener {
                if (device.checkOpen == 0)
                    device.letDeviceOn()
                else
                    device.letDeviceOff()
                VibrateUtils.vibrateByVar(50L)
            }
            uiDeviceCon.setOnClickListener {
                device.openSceneMpass(SceneTinyTitleView(itemView.context, false) {})
            }
            // After confirmation, the id's key is removed from selectMap and the list is rebuilt.
            // The scene changes only when it is saved.
            uiDeviceCon.setOnLongClickListener {
                ComfirmDialog(
                    context = itemView.context,
                    dialogTitle = getResString(R.string.device_list_fragment_text3),
                    rightClick = {
                        selectMap.remove(device.deviceId)
                        listAdapter.setNewInstance(getSelectDevices())
                    },
                    rightColor = getResColor(R.color.firmware_upgrade_prompt_bg)
                ).showPopupWindow()
                true
            }

            // The mask offers the same removal as the row.
            uiMask.setOnLongClickListener {
                ComfirmDialog(
                    context = itemView.context,
                    dialogTitle = getResString(R.string.device_list_fragment_text3),
                    rightClick = {
                        selectMap.remove(device.deviceId)
                        listAdapter.setNewInstance(getSelectDevices())
                    },
                    rightColor = getResColor(R.color.firmware_upgrade_prompt_bg)
                ).showPopupWindow()
                true
            }

            // While the device is offline, the switch is forced to the offline icon, replacing the
            // image loaded above.
            if (device.checkOnline == 1) {
                uiMask.visibility = View.GONE
            } else {
                uiMask.visibility = View.VISIBLE
                GlideApp
                    .with(itemView).load(R.mipmap.app_index_power_offline)
                    .into(uiSwitch)
            }

            // Marks group entries, which share the list with single devices.
            if (device is GroupDevice) {
                uiGroup.visibility = View.VISIBLE
            } else {
                uiGroup.visibility = View.GONE
            }
        }

    }

}
