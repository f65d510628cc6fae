/*
 * Shows the devices of one room in a RecyclerView, or, when the room id is -1, every device
 * including third-party ones followed by a shared-devices section. The view switches between a
 * one-column list and a two-column grid. getListDeviceDatas builds a fresh list from DeviceManage
 * on every call. Each refresh path (view-model LiveData, DeviceManage observers, resume and a
 * delayed rerun) hands that list to the adapter through setNewInstance. The inner
 * DeviceListAdapter picks a holder type from the show mode and the group type, and
 * IndexBaseViewHolder binds the card and handles open, delete and toggle actions. The adapter owns
 * a LifecycleRegistry that the fragment moves to RESUMED in onCreate and to DESTROYED in
 * onDestroy, and per-item open and online observers are registered against it.
 */
package com.mivirix.app.ui.page.main.index

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.repository.rmBleThirdDevice
import com.mivirix.app.lib.repository.rmLocalDevice
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.getDeviceNetIcon
import com.mivirix.app.lib.utils.getDeviceType
import com.mivirix.app.lib.utils.getDeviceTypeCode
import com.mivirix.app.lib.utils.getDpIds
import com.mivirix.app.lib.utils.getMpaas
import com.mivirix.app.lib.utils.isCozyLife
import com.mivirix.app.lib.utils.isLocalDevice
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.isSwitchEnable
import com.mivirix.app.lib.utils.isZigBeeOfflineSubDevice
import com.mivirix.app.lib.utils.vibrateByVar
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseQuickAdapter
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.VibrateUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.third.BleThirdDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_device_list)
class DeviceListFragmentMivirix : BaseVmFragment {
    /**
     * A null room or a real room id filters devices by roomId, while -1 selects the all-devices
     * view; the value comes from the one-argument constructor or from saved state.
     */
    var roomPo: RoomPo? = null
    private var uiListSelf: RecyclerView? = null
    /**
     * Created with the fragment, before any view exists, so its lifecycle is driven by the
     * fragment's onCreate and onDestroy rather than by the view.
     */
    internal val listViewAdapter = DeviceListAdapter()

    constructor(roomPo: RoomPo):super(){
        this.roomPo = roomPo
    }

    /**
     * No-argument constructor used when Android recreates the fragment; roomPo is then restored
     * from the saved Bundle in onCreate.
     */
    constructor():super()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved as JSON under "roomPo"; a null room stores a null string, which onCreate ignores.
        outState.putString("roomPo", roomPo?.toJson())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The item observers added in convert are registered against this adapter lifecycle, so it
        // is made RESUMED as soon as the fragment is created.
        listViewAdapter.adapterLifecycle.currentState = Lifecycle.State.RESUMED
        savedInstanceState?.let {
            // Only a saved non-null JSON string replaces roomPo, so a room given to the
            // constructor is kept when nothing was saved.
            it.getString("roomPo")?.let { roomPoJson ->
                roomPo = JSONObject.parseObject(roomPoJson).toJavaObject(RoomPo::class.java)
            }
        }
    }

    override fun onDestroy() {
        // Moved to DESTROYED before super.onDestroy, ending the adapter lifecycle that the item
        // observers were registered with.
        listViewAdapter.adapterLifecycle.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    override fun isOpenLog(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every resume once the base class reports mIsFirstLoaded, so changes made on
        // other screens appear on return.
        if (mIsFirstLoaded) {
            listViewAdapter?.setNewInstance(getListDeviceDatas())
        }
    }

    /**
     * All list setup waits for the lazy load; if the view or the RecyclerView id is missing,
     * uiListSelf stays null and initDeviceList skips its setup block.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        uiListSelf = view?.findViewById(R.id.device_list_self)
        initDeviceList()

        // Both signals trigger a full rebuild of the list, not an update of a single row.
        mainVM.updateDeviceList.observe(this) {
            listViewAdapter?.setNewInstance(getListDeviceDatas())
        }
        mainVM.updateSingleDevice.observe(this) {
            listViewAdapter?.setNewInstance(getListDeviceDatas())
        }
    }

    private fun initDeviceList(){
        uiListSelf?.let {
            it.adapter = listViewAdapter
            listViewAdapter.setNewInstance(getListDeviceDatas())
            // Applies the current mode at once, falling back to 1 (grid) when the LiveData has no
            // value yet; the observer below follows later changes.
            setListModeLayoutManage(mainVM.deviceListShowMode.value ?: 1)
            mainVM.deviceListShowMode.observe(this){ showMode ->
                listViewAdapter.showMode = showMode
                setListModeLayoutManage(showMode)
                listViewAdapter?.setNewInstance(getListDeviceDatas())
            }
            mainVM.indexIsRefresh.observe(this, object : Observer<Boolean> {
                override fun onChanged(t: Boolean) {
                    listViewAdapter.setNewInstance(getListDeviceDatas())
                }
            })
            // Rows are matched by deviceId and their contents are compared with Device equality;
            // every placeholder title row carries the same fixed id, so they count as the same
            // item.
            listViewAdapter.setDiffCallback(object : DiffUtil.ItemCallback<Device>() {
                override fun areItemsTheSame(oldItem: Device, newItem: Device): Boolean {
                    return oldItem.deviceId == newItem.deviceId
                }

                override fun areContentsTheSame(oldItem: Device, newItem: Device): Boolean {
                    return oldItem == newItem
                }
            })
            listViewAdapter
                    .addFooterView(
                            LayoutInflater.from(
                                    it.context
                            ).inflate(
                                    R.layout.item_device_list_empty_footer,
                                    it,
                                    false
                            )
                    )
            // Stops the footer from showing together with the empty view, so an empty room shows
            // only the empty layout.
            listViewAdapter.footerWithEmptyEnable = false
            listViewAdapter.setEmptyView(
                    LayoutInflater.from(it.context).inflate(R.layout.empty_fragment_device_list, it, false)
                            .apply {
                                // The empty view gets the full screen width and the parent's
                                // height instead of the inflated layout's own params.
                                layoutParams = ViewGroup.LayoutParams(
                                        ScreenUtils.getScreenWidth(context),
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            }
            )
            /*设备添加的监听*/
            DeviceManage.observerAdd({ _, arg ->
                val device  = arg as Device
                // Skips the rebuild when the reported device is already in the adapter data, as
                // judged by contains; the rebuild runs in the fragment's rxLifeScope.
                if (!listViewAdapter.data.contains(arg)) {
                    rxLifeScope.launch(
                            block = {
                                listViewAdapter.setNewInstance(getListDeviceDatas())
                            },
                    )
                }
            },lifecycle)
            /*设备删除的监听*/
            // Net reports removals to the same observers; this one rebuilds the list for them.
            DeviceManage.observerAdd({ _, arg ->
                val device  = arg as Device
                // No membership check here: every event rebuilds the list.
                rxLifeScope.launch(
                        block = {
                            listViewAdapter.setNewInstance(getListDeviceDatas())
                        },
                )
            },lifecycle)
        }
        //添加刷新
        roomPo?.let {
            // Only the all-devices view (roomId -1) gets one extra rebuild 5 seconds (5 * 1000 ms)
            // later; it runs through the activity's UI thread, so nothing happens if the fragment
            // has no activity by then.
            if(it.roomId == -1){
                BgHandler.handler.postDelayed({
                    activity?.runOnUiThread {
                        listViewAdapter.setNewInstance(getListDeviceDatas())
                    }
                },5 * 1000L)
            }
        }
    }

    private fun setListModeLayoutManage(showMode : Int) {
        when(showMode){
            // Mode 0 gives a single-column linear list, and any other value gives a two-column
            // grid.
            0 ->{uiListSelf?.layoutManager = LinearLayoutManager(context)}
            else -> uiListSelf?.let {
                it.layoutManager = GridLayoutManager(requireContext(),2).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // A normal device takes one of the two columns. The shared-devices
                            // title row and any position past the data, such as the footer, take
                            // both. Example: with 3 devices, position 3 is the footer and gets
                            // span 2.
                            return if(position < listViewAdapter.data.size && listViewAdapter.data[position].deviceId != "share_palc_params"){
                                1
                            }else{
                                2
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Reads DeviceManage afresh on each call and returns a new list that the callers pass to
     * setNewInstance.
     */
    internal fun getListDeviceDatas() : MutableList<Device> {
        val list = mutableListOf<Device>()
        // A null roomPo also takes this branch, and then only devices whose roomId is null match.
        // Example: roomId 5 keeps only devices in room 5.
        if (roomPo == null || roomPo?.roomId != -1) {
            DeviceManage.allDevice.filter { it.roomId == roomPo?.roomId }
                    .apply {
                        // The second sort is stable, so the result is newest upTime first, and
                        // equal upTimes keep deviceName descending order.
                        list.addAll(this.sortedByDescending { it.deviceName }.sortedByDescending { it.upTime })
                    }
        } else {
            // Room -1 view: the user's own devices first, then the shared devices after a title
            // row.
            DeviceManage.allDeviceContainThird.run {
                this.filter { !it.isShareDevice() }.apply {
                    // Stable double sort gives the shortest name first and alphabetical order
                    // within equal lengths, with null names ahead: "B", "A2", "A1" becomes "B",
                    // "A1", "A2".
                    list.addAll(this.sortedBy { it.deviceName }.sortedBy { it.deviceName?.length })
                }
                this.filter { it.isShareDevice() }.apply {
                    if (this.isNotEmpty()) {
                        // placeholder item rendered as the shared-devices title row
                        list.add(SingleBleDevice().apply {
                            // This fixed id is how the span lookup, getDefItemViewType and convert
                            // recognise the title row; the row exists only when at least one
                            // shared device is present.
                            deviceId = SHARE_PLAC_PARAMS
                        })
                        // Shared devices are ordered by name length ascending, and equal lengths
                        // keep deviceName descending order.
                        list.addAll(this.sortedByDescending { it.deviceName }.sortedBy { it.deviceName?.length })
                    }
                }
            }
        }
        return list
    }
    /**
     * ListViewHolder, ListGroupViewHolder, GridGroupViewHolder and GridViewHolder only call the
     * base bind; they differ in the layout that onCreateDefViewHolder inflates for them.
     */
    inner class ListViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
        }
    }

    inner class ListGroupViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
        }
    }
    inner class GridGroupViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
        }
    }


    inner class GridViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
        }
    }


    inner class AlignViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(device: Device, position: Int) {

        }
    }

    /**
     * Looks up the card views once per holder; every layout used with it must contain these ids,
     * since the explicitly typed fields fail at construction when an id is missing.
     */
    open inner class IndexBaseViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {
        val uiContent = view.findViewById<ViewGroup>(R.id.cv_content_device)
        val uiMask : ViewGroup = view.findViewById(R.id.index_device_list_mask)
        val uiCard : ViewGroup = view.findViewById(R.id.card_con)
        val uiDeviceType: ImageView = view.findViewById(R.id.index_device_type)
        val uiDeviceIcon: ImageView = view.findViewById(R.id.index_device_icon)
        val uiDeviceName: TextView = view.findViewById(R.id.index_device_name)
        val uiDeviceSwitch: ImageView = view.findViewById(R.id.index_device_switch)
        val uiDeviceDrawer: ImageView = view.findViewById(R.id.index_device_drawer)
        /**
         * Job that repaints the switch after a toggle; it is cancelled on rebind and before each
         * new toggle, so a stale job cannot repaint a recycled row.
         */
        var switchJob: Job? = null
        var deviceId: String? = null
        override fun bind(device: Device, position : Int) {
            super.bind(device, position)

            // The tag is the deviceId; the observers in convert compare it with their own tag and
            // ignore events once this holder shows another device.
            itemView.tag = device.deviceId
            switchJob?.cancel()
            uiDeviceName.text = device.deviceName
            deviceId = device.deviceId
            device.getDeviceNetIcon()?.let {
                uiDeviceType.setImageResource(it)
            }

            GlideApp.with(this@DeviceListFragmentMivirix)
                    .load(device.getDeviceModelIcon())
                    .into(uiDeviceIcon)
            // The drawer is shown only when the managed device has type code "01" and a network
            // other than "03"; it is hidden when DeviceManage has no device with this id.
            val managedDevice = DeviceManage.findDeviceById(device.deviceId)
            if(managedDevice?.getDeviceTypeCode() == "01"){
                if(managedDevice?.network == "03"){
                    uiDeviceDrawer.visibility = View.GONE
                }else{
                    uiDeviceDrawer.visibility = View.VISIBLE
                }
            }else{
                uiDeviceDrawer.visibility = View.GONE
            }
            uiDeviceDrawer.setOnClickListener {
                managedDevice?.getDpIds()
                managedDevice?.checkOnline
            }

            // An online value of 1 hides the mask and enables the switch; any other value masks
            // the card and disables the switch.
            if(device.checkOnline == 1){
                uiMask.visibility = View.GONE
                uiDeviceSwitch.isEnabled = true
            }else{
                uiMask.visibility = View.VISIBLE
                uiDeviceSwitch.isEnabled = false
            }

            uiDeviceSwitch.setImageResource(
                    if (device.checkOpen == 1) {
                        R.mipmap.app_index_power_on
                    } else {
                        R.mipmap.app_index_power_offline
                    }
            )

            // INVISIBLE rather than GONE keeps the switch's space, so the card layout does not
            // shift.
            if (device.isSwitchEnable()) {
                uiDeviceSwitch.visibility = View.VISIBLE
            } else {
                uiDeviceSwitch.visibility = View.INVISIBLE
            }

            uiCard.setOnClickListener {
                openDeviceMpaas(device)
            }
            // A long press asks for confirmation, then deletes a group through deleteGroup and
            // anything else through deleteDevice; returning true consumes the press.
            uiCard.setOnLongClickListener {
                ComfirmDialog(
                        itemView.context, null, null,
                        getString(
                                R.string.device_list_fragment_text3
                        ), null, null,
                        {
                            if (DeviceType.isGroupType(device.getDeviceType())) {
                                deleteGroup(device)
                            } else {
                                deleteDevice(device)
                            }
                        },0, getResColor(R.color.firmware_upgrade_prompt_bg)
                ).showPopupWindow()
                true
            }


            uiDeviceSwitch.setOnClickListener {
                // Devices that are not CozyLife open their page instead of toggling; CozyLife
                // devices flip on or off according to the current checkOpen.
                if (!device.isCozyLife()) {
                    openDeviceMpaas(device)
                } else {
                    if (device.checkOpen == 0) {
                        device.letDeviceOn()
                    } else {
                        device.letDeviceOff()
                    }
                    switchJob?.cancel()
                    // Runs in the device's own scope and switches straight to Main to repaint the
                    // icon from checkOpen as it stands at that moment.
                    switchJob = device.deviceScope.launch(Dispatchers.IO) {
                        withContext(Dispatchers.Main) {
                            uiDeviceSwitch.setImageResource(
                                    if (device.checkOpen == 1) {
                                        R.mipmap.app_index_power_on
                                    } else {
                                        R.mipmap.app_index_power_offline
                                    }
                            )
                        }
                    }
                    // Vibration only happens on the local toggle path.
                    VibrateUtils.vibrateByVar(50)
                }
            }
        }

        /**
         * A group with no member devices gets a dialog that offers to open it anyway or to delete
         * it; the return keeps the group from being opened a second time.
         */
        fun openDeviceMpaas(device: Device){
            if(device is GroupDevice){
                if(device.groupDevices.size == 0){
                    ComfirmDialog(
                            this@DeviceListFragmentMivirix.context,
                            this@DeviceListFragmentMivirix.getString(R.string.app_text543),
                            this@DeviceListFragmentMivirix.getString(R.string.app_text544),
                            this@DeviceListFragmentMivirix.getString(R.string.app_text545),
                            null,
                            { device.getMpaas()?.open() },
                            { deleteGroup(device) },
                            getResColor(R.color.cozylife_theme_black_000000)
                    ).showPopupWindow()
                    return
                }
            }

            device.getMpaas()?.open()
        }

        /*删除设备方法*/
        fun deleteDevice(device: Device) {
            // Branches are checked in order: third-party BLE, then local, then offline ZigBee
            // sub-device, then everything else; only the last branch rebuilds the list itself in
            // its finish callback.
            when {
                device is BleThirdDevice -> {
                    device.deviceId?.let{
                        repository.rmBleThirdDevice(it)
                    }
                    DeviceManage.rmDevice(device)
                    ToastUtils.show(this@DeviceListFragmentMivirix.getString(R.string.device_list_fragment_text1))
                }
                device.isLocalDevice() -> {/*删除本地设备*/
                    // Local devices must have a non-null deviceId, otherwise the !! throws before
                    // unbind runs.
                    repository.rmLocalDevice(device.deviceId!!)
                    device.unbind()
                    DeviceManage.rmDevice(device)
                }
                device.isZigBeeOfflineSubDevice() -> {
                    // Only sends the unbind message; this branch does not remove the device from
                    // DeviceManage.
                    device.sendUnBindMessage()
                }
                else -> {
                    // The arguments are the block, an error handler that toasts the message or the
                    // exception text, an empty start action, and a finish action that rebuilds the
                    // list after success or failure.
                    this@DeviceListFragmentMivirix.rxLifeScope.launch(
                            {
                                DeviceManage.rmDevice(device)
                                ToastUtils.show(getString(R.string.device_list_fragment_text1))
                            },
                            { ToastUtils.show(it.message ?: it.toString()) },
                            {},
                            { listViewAdapter.setNewInstance(getListDeviceDatas()) }
                    )
                }
            }
        }

        fun deleteGroup(device: Device){
            // The removal request runs first, so a thrown exception skips the local rmDevice and
            // shows a toast; loading is shown on start and hidden in the finish action, followed
            // by a rebuild in both outcomes.
            this@DeviceListFragmentMivirix.rxLifeScope.launch(
                    {
                        deleteGroupRequest(this@DeviceListFragmentMivirix, device)
                        DeviceManage.rmDevice(device)
                    },
                    { ToastUtils.show(it.message ?: it.toString()) },
                    ShowDeleteGroupLoading(this@DeviceListFragmentMivirix),
                    {
                        HideDeleteGroupLoading(this@DeviceListFragmentMivirix)()
                        listViewAdapter.setNewInstance(getListDeviceDatas())
                    }
            )
        }
    }


    /**
     * Acts as its own LifecycleOwner so that item observers follow the registry the fragment
     * drives, not the view lifecycle.
     */
    inner class DeviceListAdapter() : ZqsBaseQuickAdapter<Device, ZqsBaseViewHolder<Device>>(), LifecycleOwner {
        var adapterLifecycle = LifecycleRegistry(this)
        /**
         * Mirrors the view model's show mode: 0 means list and any other value means grid; the
         * default 1 matches the fallback in initDeviceList.
         */
        var showMode = 1
        override fun onCreateDefViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): ZqsBaseViewHolder<Device> {
            // Types 4 and 5 are the list group and list device rows, 6 and 7 the grid ones; the
            // title row's type 2 and any other type fall to the share-title layout.
            return when (viewType) {
                6/*group grid*/ ->{
                    GridGroupViewHolder(LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_group_grid, parent, false))
                }
                7/*device grid*/->{
                    GridViewHolder(LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_grid, parent, false))
                }
                4/*group list*/->{
                    ListGroupViewHolder(LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_group_list, parent, false))
                }
                5 /*device list*/->{
                    ListViewHolder(LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_list, parent, false))
                }
                else -> {
                    ZqsBaseViewHolder(
                            LayoutInflater.from(parent.context).inflate(R.layout.item_share_title, parent, false)
                    )
                }
            }
        }

        /**
         * 设置item占用行数
         */
        private fun setFullSpan(holder: RecyclerView.ViewHolder, isFull: Boolean = true) {
            val layoutParams = holder.itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = isFull
            }
        }


        /**
         * Examples: the title row gives 2 in either mode, a group in mode 0 gives 4, and a plain
         * device in mode 1 gives 7.
         */
        override fun getDefItemViewType(position: Int): Int {
            return if(data[position].deviceId == SHARE_PLAC_PARAMS){
                2
            }else{
                if(showMode == 0) {
                    if(DeviceType.isGroupType(data[position].getDeviceType())){
                        4
                    }else{
                        5
                    }
                }else{
                    if(DeviceType.isGroupType(data[position].getDeviceType())){
                        6
                    }else{
                        7
                    }
                }
            }
        }

        override fun convert(holder: ZqsBaseViewHolder<Device>, item: Device) {
            if (item.deviceId != SHARE_PLAC_PARAMS) {
                // The cast relies on every row other than the title getting a holder of type 4 to
                // 7, all of which extend IndexBaseViewHolder.
                val holderCard = holder as IndexBaseViewHolder
                // Removing the observers tagged with this deviceId before adding new ones keeps
                // one open and one online observer per device across repeated binds.
                item.openObverse.deleteObserverByTag(item.deviceId)
                item.onlineObverse.deleteObserverByTag(item.deviceId)
                // On an open change, repaints the switch icon and reapplies the online mask and
                // enabled state.
                item.openObverse.addObserver(this.adapterLifecycle, item.deviceId) { _, tag ->
                    if (holder.itemView.tag != tag) {
                        return@addObserver
                    }
                    holderCard.uiDeviceSwitch.setImageResource(
                            if (item.checkOpen == 1) {
                                R.mipmap.app_index_power_on
                            } else {
                                R.mipmap.app_index_power_offline
                            }
                    )

                    val isVisible = if(item.checkOnline == 1){
                        holderCard.uiDeviceSwitch.isEnabled = true
                        View.GONE
                    }else{
                        holderCard.uiDeviceSwitch.isEnabled = false
                        View.VISIBLE
                    }
                    // Visibility is written only when it actually changes.
                    if(isVisible != holderCard.uiMask.visibility) holderCard.uiMask.visibility = isVisible
                }

                // On an online change, only the mask and the switch's enabled state are updated.
                item.onlineObverse.addObserver(this.adapterLifecycle, item.deviceId) { _, tag ->
                    if (holder.itemView.tag != tag) {
                        return@addObserver
                    }

                    val isVisible = if(item.checkOnline == 1){
                        holderCard.uiDeviceSwitch.isEnabled = true
                        View.GONE
                    }else{
                        holderCard.uiDeviceSwitch.isEnabled = false
                        View.VISIBLE
                    }
                    if(isVisible != holderCard.uiMask.visibility) holderCard.uiMask.visibility = isVisible
                }
            }
            super.convert(holder, item)
        }


        override fun getLifecycle(): Lifecycle {
            return adapterLifecycle
        }
    }

    companion object{
        /**
         * Fixed deviceId that marks the placeholder title row in the data, the view type, convert
         * and the span lookup.
         */
        private const val SHARE_PLAC_PARAMS = "share_palc_params"
    }
}
