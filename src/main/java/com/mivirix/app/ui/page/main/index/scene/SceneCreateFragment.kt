/*
 * Lets the user build a new scene by giving it a name, picking a background and choosing devices.
 * The chosen devices live in selectMap, which SceneAddDeviceFragment and the long-press remove
 * dialogs edit. The list always shows the DeviceManage devices whose id maps to true. On save, the
 * fragment registers BLE, Wi-Fi and server message listeners for each selected device. A coroutine
 * then polls until every device has a property payload, builds device and group endpoint items
 * from a snapshot of payloads and posts the scene. The listeners are removed when the save
 * succeeds or fails, and again when the view is destroyed.
 */
package com.mivirix.app.ui.page.main.index.scene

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
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.isSwitchEnable
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifySceneName
import com.mivirix.app.lib.utils.vibrateByVar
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

@LayoutId(R.layout.fragment_scene_create)
class SceneCreateFragment : BaseVmFragment() {
    @BindView(R.id.scene_device_list)
    lateinit var uiList:RecyclerView
    @BindView(R.id.scene_name)
    lateinit var uiSceneName:TextView
    @BindView(R.id.scene_save)
    lateinit var uiButton:RadiusButton
    @BindView(R.id.scene_bg)
    lateinit var uiSceneBg:ImageView
    /**
     * Inner adapter class, so its rows can read selectMap and rebuild the list themselves.
     */
    val listAdapter: SelectDeviceAdapter by lazy { SelectDeviceAdapter() }
    /**
     * Device id to selected flag, shared by reference with SceneAddDeviceFragment. Only entries
     * whose value is true count as selected, and insertion order is kept.
     */
    internal val selectMap = LinkedHashMap<String , Boolean>()
    /**
     * Latest reported properties per device id, written both from listener callbacks and from the
     * IO polling loop, hence the synchronized wrapper. No entry or a null value means the device
     * has not reported yet.
     */
    internal val payloads: MutableMap<String , Map<String , Any?>?> = Collections.synchronizedMap(LinkedHashMap())
    /**
     * Starts at 1 to match the image set in onLazyLoad, and is sent as a string when the scene is
     * saved.
     */
    private var currentSelectBgIndex = 1
    /**
     * Stays empty until the name dialog accepts a value that passes verifySceneName, so saving is
     * blocked until then.
     */
    private var sceneName = ""

    /**
     * Order follows DeviceManage.allDevice, not the order in which devices were picked, and ids
     * absent from DeviceManage are dropped.
     */
    fun getSelectDevices():MutableList<Device> = DeviceManage.allDevice.filter { selectMap[it.deviceId] == true }.toMutableList()

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text536), null)
        uiSceneBg.setImageResource(SceneUtils.getSceneRes("1"))
        uiList.adapter = listAdapter
        listAdapter.setNewInstance(getSelectDevices())
        uiList.layoutManager = LinearLayoutManager(uiList.context)
        // With no selected devices the adapter shows the dashed header as its empty view, and
        // tapping it opens the same picker as the add button.
        listAdapter.isUseEmpty = true
        LayoutInflater.from(uiList.context).inflate(R.layout.item_scene_head_dash , uiList , false).also {
            it.setOnClickListener {
                skipToFragment(SceneAddDeviceFragment(selectMap))
            }
            listAdapter.setEmptyView(it)
        }
    }

    /**
     * Rebuilds the rows each time the fragment returns, which is how picks made in
     * SceneAddDeviceFragment through the shared selectMap appear.
     */
    override fun onResume() {
        super.onResume()
        listAdapter.setNewInstance(getSelectDevices())
    }

    @OnClick(R.id.scene_add_all_group_device)
    fun onClickAdd(){
        skipToFragment(SceneAddDeviceFragment(selectMap))
    }

    @OnClick(R.id.scene_name_con)
    fun onClickNameCon(){
        // The confirm callback keeps the previous name when the check fails and only shows the
        // error text.
        EditDialog(this , null ,null, getString(R.string.app_text532), null, {
            val verifyErrorTip = verifySceneName(it)
            if (verifyErrorTip == null ){
                sceneName = it
                uiSceneName.text = it
            }else ToastUtils.show(verifyErrorTip)
        }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_bg)
    fun onClickSceneBg(){
        // The dialog opens on the current index and reports the chosen one, which becomes the
        // value sent on save.
        SelectSceneBgDialog(this , currentSelectBgIndex){
            currentSelectBgIndex = it
            uiSceneBg.setImageResource(SceneUtils.getSceneRes(it.toString()))
        }.showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_save)
    fun onClickSceneSave(){
        // The name is checked first, then whether selectMap has at least one true entry. Either
        // failure returns before any listener is registered.
        val verifyErrorTip = verifySceneName(sceneName)
        if (verifyErrorTip != null ){
            ToastUtils.show(verifyErrorTip)
            return
        }
        if (selectMap.filterValues { it }.isEmpty()){
            AlertDialog(context , null , getString(R.string.app_text542)).showPopupWindow()
            return
        }
        // Clearing drops replies from an earlier attempt, so after it the filter below keeps every
        // selected entry.
        payloads.clear()
        val selectDevicesId = selectMap.filter { it.value }.filter { payloads[it.key] == null }

        // Listeners are attached before any query goes out, so a quick reply is not missed, and
        // all are tied to the fragment lifecycle. BLE devices report through bleListener, Wi-Fi
        // and dual-mode devices through both the server and Wi-Fi listeners, and other net types
        // get none.
        selectDevicesId.forEach {
            val d = DeviceManage.findDeviceById(it.key) ?: return@forEach
            when(d.deviceNetType){
                DeviceNetType.BLE -> {
                    NetApi.addBleCmdResultListener(this.lifecycle, it.key, bleListener)
                }
                DeviceNetType.WIFI,DeviceNetType.WIFI_BLE->{
                    NetApi.addServerSendMessageToClientListener(this.lifecycle, it.key , serverListener)
                    NetApi.addWifiDeviceSendMessageToClientListener(this.lifecycle, it.key , wifiListener)
                }
                else -> {}
            }
        }

        rxLifeScope.launch ( {
            // The whole polling loop must finish within 15 s. Otherwise
            // TimeoutCancellationException reaches the error handler and no scene is created. The
            // loading dialog itself is given 20 s.
            withTimeout(15000){
                withContext(Dispatchers.IO) {
                    // Keep querying until every selected device still in DeviceManage has reported its properties
                    do {
                        // Each round queries only the devices still without a payload. Groups are
                        // filled from the repository at once; other devices get a property query
                        // and are filled later by a listener. With devices A and B where only A
                        // answers in round one, round two queries B alone. Rounds are 2 s apart,
                        // so no more than eight fit in the timeout.
                        selectDevicesId.filter { payloads[it.key] == null }.forEach {
                            val d = DeviceManage.findDeviceById(it.key) ?: return@forEach
                            when (d) {
                                is GroupDevice -> {
                                    val groupDeviceProperty = repository.getGroupDeviceProperty(d.deviceId!!)
                                    if (groupDeviceProperty.isNullOrEmpty()){
                                        // An empty group result gets a placeholder entry, so the
                                        // group counts as answered and the loop can end.
                                        groupDeviceProperty.put("1", 1)
                                    }
                                    payloads[d.deviceId!!] = groupDeviceProperty
                                }
                                else -> {
                                    d.sendSearchDeviceProperty()
                                }
                            }
                        }
                        // A device removed from DeviceManage mid-wait no longer counts as pending
                        // and cannot hold the loop open. The 2 s delay still runs after the last
                        // reply before the condition is checked.
                        val pendingDevices = selectDevicesId.filter { payloads[it.key] == null && DeviceManage.findDeviceById(it.key) != null }
                        delay(2000)
                    }while (pendingDevices.isNotEmpty())
                }
            }
            val deviceEndpointItems = ArrayList<SceneNewPo.DeviceEndpointItem>()
            val groupEndpointItems = ArrayList<SceneNewPo.GroupEndpointItem>()
            // Iterating a synchronized map needs its lock, so a copy is taken under it while
            // listeners may keep writing. Groups become group endpoints keyed by groupId and
            // everything else becomes device endpoints. Each payload map is serialized to JSON,
            // and null stays null.
            synchronized(payloads) { payloads.toMap() }.forEach {
                val d = DeviceManage.findDeviceById(it.key) ?: return@forEach
                if (d is GroupDevice){
                    val newItem   = SceneNewPo.GroupEndpointItem().apply {
                        groupId = it.key
                        payload = it.value?.toJson()
                    }
                    groupEndpointItems.add(newItem)
                }else {
                    val newItem = SceneNewPo.DeviceEndpointItem().apply {
                        deviceId = it.key
                        payload = it.value?.toJson()
                    }
                    deviceEndpointItems.add(newItem)
                }
            }
            // await suspends until the request completes. Any failure, including ParseException,
            // skips the success toast and goes to the error handler.
            repository.toCreateScene(sceneName , currentSelectBgIndex.toString() , deviceEndpointItems.toTypedArray() , groupEndpointItems.toTypedArray()).await()

            ToastUtils.show(getString(R.string.app_text538))
            mainVM.updateSceneList()
            // These removals are repeated in the final block below, which runs on both success and
            // failure.
            selectDevicesId.filter { it.value }.forEach {
                NetApi.rmBleCmdResultListener(it.key, bleListener)
                NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
                NetApi.rmServerSendMessageToClientListener(it.key , serverListener)
            }

            // Closes the hosting activity, not just this fragment.
            activity?.finish()
        },{
            // Parse and timeout errors get their own messages, and any other error shows its own
            // message text.
            if (it is ParseException){
                ToastUtils.show((it as ParseException).message)
            }else if (it is TimeoutCancellationException) {
                ToastUtils.show(getString(R.string.app_text539))
            }
            else ToastUtils.show(it.message)
        },{
            // Runs before the main block, so the loading dialog covers the whole polling and
            // request.
            showLoadingDialog(20 * 1000, null, false)
        }){
            // Runs after success or failure, so the listeners for this attempt are removed and the
            // loading dialog hidden in either case.
            selectDevicesId?.filter { it.value }?.forEach {
                NetApi.rmBleCmdResultListener(it.key, bleListener)
                NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
                NetApi.rmServerSendMessageToClientListener(it.key , serverListener)
            }
            hideLoadingDialog()
        }
    }

    /**
     * Only BLE result types 2 and 10 are stored here, and the cast expects those types to arrive
     * as BleCmd2Or3Or10Result. A later report for the same device overwrites the earlier one.
     */
    val bleListener: (Int, BleCmdResult, Device) -> Unit = {t: Int, s: BleCmdResult, d: Device ->
        if (t == 2 || t == 10) {
            val data = s as BleCmd2Or3Or10Result
            payloads[d.deviceId!!] = data.propertys
        }
    }
    /**
     * Takes msg.data from a device JSON message. Messages without it leave payloads unchanged.
     */
    val wifiListener: (JSONObject, Device) -> Unit = {s: JSONObject, d: Device ->
        s.getJSONObject("msg")?.getJSONObject("data")?.also {
            payloads[d?.deviceId!!] = it
        }
    }
    /**
     * Server messages carry their JSON as a string under message. It is parsed, and only cmd 2
     * replies that carry msg.data are stored.
     */
    val serverListener: (Map<String, String>, Device) -> Unit = {s:Map<String,String>,d:Device ->
        s.get("message")?.also {
            JSONObject.parseObject(it).also {
                if (it.getIntValue("cmd") == 2) {
                    it.getJSONObject("msg")?.getJSONObject("data")?.also {
                        payloads[d?.deviceId!!] = it
                    }
                }
            }
        }
    }


    /**
     * Covers the view going away before a save finishes. Listeners are removed for every currently
     * selected id, whether or not they were registered.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        selectMap.filterValues {  it }.forEach {
            NetApi.rmBleCmdResultListener(it.key, bleListener)
            NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
            NetApi.rmServerSendMessageToClientListener(it.key , serverListener)
        }
    }

    inner class SelectDeviceAdapter : ZqsBaseQuickAdapter<Device , SelectViewHolder>() {
        override fun convert(holder: SelectViewHolder, d: Device) {
            super.convert(holder, d)
            holder.boundDevice = d
            // Old observers under this device's tag are removed before new ones are added, so
            // rebinding the same device does not stack observers. Each observer first checks that
            // the holder is still bound to this device, because a recycled holder may now show
            // another one.
            d.openObverse.deleteObserverByTag(d.deviceId)
            d.onlineObverse.deleteObserverByTag(d.deviceId)
            d.onlineObverse.addObserver(this@SceneCreateFragment.lifecycle, d.deviceId ){ i, s -> if (holder.boundDevice !== d) return@addObserver
                if (d.checkOnline==1)holder.uiMask.visibility=View.GONE else holder.uiMask.visibility=View.VISIBLE }
            d.openObverse.addObserver(this@SceneCreateFragment.lifecycle, d.deviceId ) { i, s -> if (holder.boundDevice !== d) return@addObserver
                holder.uiSwitch.setImageResource(
                if (d.checkOpen == 1) R.mipmap.app_index_power_on else R.mipmap.app_index_power_offline
            )
                holder.uiStatus.text = if (d.checkOpen == 1)getResString(R.string.app_text530) else getResString(R.string.app_text531)
            }
        }

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
            return   SelectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_scene_device_list, parent, false))
        }
    }

    inner class SelectViewHolder(view:View) : ZqsBaseViewHolder<Device>(view) {
        var uiIcon = itemView.findViewById<ImageView>(R.id.item_scene_device_image)
        var uiName = itemView.findViewById<TextView>(R.id.item_secne_setting_device_name)
        var uiStatus = itemView.findViewById<TextView>(R.id.item_secne_status)
        var uiSwitch = itemView.findViewById<ImageView>(R.id.item_scene_switch)
        var uiMask = itemView.findViewById<View>(R.id.index_device_list_mask)
        /**
         * Set in convert and compared by identity in the observers to skip updates for a device
         * the holder no longer shows.
         */
        var boundDevice: Device? = null
        val uiDeviceCon = view.findViewById<View>(R.id.device_item_con)
        val uiGroup = view.findViewById<View>(R.id.group_iv)

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            GlideApp.with(itemView).load(getDeviceModelIcon(device)).into(uiIcon)
            uiName.text = device.deviceName
            uiStatus.text = if (device.checkOpen == 1) getResString(R.string.app_text530) else getResString(R.string.app_text531)
            if (device.isSwitchEnable()){
                uiSwitch.visibility = View.VISIBLE
                GlideApp.with(itemView).load(
                    if (device.checkOpen == 1) R.mipmap.app_index_power_on else R.mipmap.app_index_power_offline
                ).into(uiSwitch)
            } else {
                uiSwitch.visibility = View.INVISIBLE
            }
            // Toggles based on checkOpen: a value of 0 turns the device on, any other value turns
            // it off, then the phone vibrates.
            uiSwitch.setOnClickListener {
                if (device.checkOpen == 0){
                    device.letDeviceOn()
                }else{
                    device.letDeviceOff()
                }
                VibrateUtils.vibrateByVar(50)
            }
            // Long-press asks for confirmation, then removes the device from selectMap and
            // rebuilds the list. The mask gets the same handler because it covers the row while
            // the device is offline.
            uiDeviceCon.setOnLongClickListener {
                ComfirmDialog(this.itemView.context, dialogContent = getResString(R.string.device_list_fragment_text3), rightClick = {
                    selectMap.remove(device.deviceId)
                    listAdapter.setNewInstance(getSelectDevices())
                } , rightColor = getResColor(R.color.firmware_upgrade_prompt_bg)).showPopupWindow()
                true
            }

            uiMask.setOnLongClickListener {
                ComfirmDialog(this.itemView.context, dialogContent = getResString(R.string.device_list_fragment_text3), rightClick = {
                    selectMap.remove(device.deviceId)
                    listAdapter.setNewInstance(getSelectDevices())
                } , rightColor = getResColor(R.color.firmware_upgrade_prompt_bg)).showPopupWindow()
                true
            }
            // Calls openSceneMpass only when checkOnline is 1, so taps on offline rows do nothing.
            uiDeviceCon.setOnClickListener {
                if (device.checkOnline==1) {
                    device.openSceneMpass(SceneTinyTitleView(this.itemView.context , false){})
                }
            }

            // The mask shows unless checkOnline is 1, and the online observer set in convert
            // updates it later.
            if (device.checkOnline==1)uiMask.visibility=View.GONE else uiMask.visibility=View.VISIBLE

            // The group marker is shown only for GroupDevice rows and hidden for every other
            // device.
            when(device){
                is GroupDevice ->{
                    uiGroup.visibility = View.VISIBLE
                }
                else -> {
                    uiGroup.visibility = View.GONE
                }
            }
        }


    }
}
