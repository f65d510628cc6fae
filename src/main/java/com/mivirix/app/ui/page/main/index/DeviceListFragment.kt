/*
 * Shows the devices of one room, or every device when the room id is -1, in a RecyclerView laid
 * out as a one-column list or a two-column grid. getListDeviceDatas builds a fresh list from
 * DeviceManage, and the adapter is handed that list again on resume, on view-model LiveData
 * changes, on DeviceManage notifications and after a delete finishes. The inner adapter picks a
 * holder type for each row from showMode and whether the device is a group. It also hooks each
 * bound device's open and online observers to its own LifecycleRegistry, which onDestroy ends. All
 * device rows share IndexBaseViewHolder.bind, which draws the card and wires opening, long-press
 * deletion and the power toggle.
 */
package com.mivirix.app.ui.page.main.index

import android.annotation.SuppressLint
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
import com.mivirix.app.lib.repository.rmDeviceFromGroupListInLocal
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
import com.mivirix.app.ui.page.alert.HomePageDrawerDialog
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

@SuppressLint("NonConstantResourceId")
@LayoutId(R.layout.fragment_device_list)
class DeviceListFragment() : BaseVmFragment() {

    companion object {
        /**
         * Sentinel deviceId for the placeholder row that getListDeviceDatas puts before shared
         * devices; the span lookup, view type and convert all check for it.
         */
        private const val SHARE_PLAC_PARAMS = "share_palc_params"
    }

    /**
     * A roomId of -1 selects the all-devices view, including third-party devices and the shared
     * section; any other id filters DeviceManage.getAllDevice by room.
     */
    var roomPo: RoomPo? = null
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON because the system recreates the fragment through the no-arg constructor,
        // which leaves roomPo null until onCreate restores it.
        outState.putString("roomPo", roomPo?.toJson())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            savedInstanceState.getString("roomPo")?.let {
                // Parsed with fastjson back into RoomPo; without this a recreated fragment would
                // match no room, and every device has roomPo?.roomId compared against null.
                roomPo = JSONObject.parseObject(it).toJavaObject(RoomPo::class.java)
            }
        }

    }

    override fun onDestroy() {
        // ON_CREATE first moves the adapter's registry out of INITIALIZED, so the following
        // ON_DESTROY is a legal transition and ends the lifecycle the device observers were
        // registered with.
        listViewAdapter.adapterLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        listViewAdapter.adapterLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /**
     * Normal entry point when a page is built for a room; the no-arg constructor plus
     * onSaveInstanceState cover recreation.
     */
    constructor(roomPo: RoomPo) : this() {
        this.roomPo = roomPo
    }

    override fun onResume() {
        super.onResume()
        // mIsFirstLoaded comes from the base fragment; the list is only rebuilt on resume once
        // that flag is set, so state changed while the page was hidden is redrawn.
        if (mIsFirstLoaded)
            listViewAdapter.setNewInstance(getListDeviceDatas())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The RecyclerView is looked up only on lazy load, so uiListSelf stays null until then and
        // the ?. calls in setListModeLayoutManage do nothing before it.
        uiListSelf = view?.findViewById(R.id.device_list_self)
        initDeviceList()
        // Both view-model signals rebuild the whole list instead of patching one row.
        mainVM.updateDeviceList.observe(this) {
            listViewAdapter.setNewInstance(getListDeviceDatas())
        }
        mainVM.updateSingleDevice.observe(this) {
            listViewAdapter.setNewInstance(getListDeviceDatas())
        }
    }

    private var uiListSelf: RecyclerView? = null
    /**
     * Built with the fragment, not on lazy load, so onDestroy can reach its lifecycle even if the
     * list was never shown.
     */
    val listViewAdapter = DeviceListAdapter()

    private fun initDeviceList() {
        uiListSelf?.let { recyclerView ->
            recyclerView.adapter = listViewAdapter
            listViewAdapter.setNewInstance(getListDeviceDatas())
            // Mode 0 gives a list, any other value a grid; with no value yet, 1 is used, matching
            // the adapter's default showMode.
            setListModeLayoutManage(mainVM.deviceListShowMode.value ?: 1)
            mainVM.deviceListShowMode.observe(this){showMode->
                listViewAdapter.showMode = showMode
                setListModeLayoutManage(showMode)
                listViewAdapter.setNewInstance(getListDeviceDatas())
            }
            mainVM.indexIsRefresh.observe(this,object :Observer<Boolean>{
                override fun onChanged(t: Boolean) {
                    listViewAdapter.setNewInstance(getListDeviceDatas())
                }

            })
            //刷新相关
            listViewAdapter.setDiffCallback(object : DiffUtil.ItemCallback<Device>() {
                override fun areItemsTheSame(oldItem: Device, newItem: Device): Boolean {
                    // Rows are the same device when the ids match; content equality uses
                    // Device.equals.
                    return oldItem.deviceId == newItem.deviceId
                }

                override fun areContentsTheSame(oldItem: Device, newItem: Device): Boolean {
                    return oldItem == newItem
                }
            })
            val footerView = LayoutInflater.from(
                recyclerView.context
            ).inflate(R.layout.item_device_list_empty_footer, recyclerView, false)
            listViewAdapter.addFooterView(footerView)
            listViewAdapter.footerWithEmptyEnable = false
            val emptyView = LayoutInflater.from(
                recyclerView.context
            ).inflate(
                R.layout.empty_fragment_device_list,
                recyclerView,
                false
            )
            // Set to the full screen width with explicit layout params, so the empty view spans
            // the whole row in either layout.
            val width = ScreenUtils.getScreenWidth(emptyView.context)
            val layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
            emptyView.layoutParams = layoutParams
            listViewAdapter.setEmptyView(
                emptyView
            )
            //监听设备变化
            DeviceManage.observerAdd({ _, arg ->
                val device = arg as Device
                // contains uses Device.equals, so the list is rebuilt only for a device not
                // already shown; the cast throws if the notification argument is not a Device.
                if (!listViewAdapter.data.contains(arg)) {
                    // The rebuild runs in the fragment's rxLifeScope rather than directly in the
                    // DeviceManage callback.
                    rxLifeScope.launch {
                        listViewAdapter.setNewInstance(getListDeviceDatas())
                    }
                }
            }, lifecycle)

            // Net reports removals to the same observers; this one rebuilds the list for them.
            DeviceManage.observerAdd({ _, arg ->
                val device = arg as Device
                rxLifeScope.launch {
                    listViewAdapter.setNewInstance(getListDeviceDatas())
                }
            }, lifecycle)
        }
        // For the all-devices page a second rebuild is posted five seconds later on the background
        // handler and moved to the UI thread, catching devices that DeviceManage reports late.
        if (roomPo?.roomId == -1) {
            BgHandler.handler.postDelayed({
                activity?.runOnUiThread {
                    listViewAdapter.setNewInstance(getListDeviceDatas())
                }
            }, 5000)
        }

    }


    private fun setListModeLayoutManage(showMode: Int) {
        if (showMode == 0) {
            uiListSelf?.layoutManager = LinearLayoutManager(context)
        } else {
            uiListSelf?.let { recyclerView ->
                val staggeredGridLayoutManager =
                    GridLayoutManager(requireContext(), 2)
                // Device rows take one of the two columns, while the share placeholder and any
                // position past the data, such as the footer, take both; with three devices the
                // footer at position 3 gets span 2.
                staggeredGridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        if (position < listViewAdapter.data.size) {
                            if (listViewAdapter.data[position].deviceId != SHARE_PLAC_PARAMS) {
                                return 1
                            }
                        }
                        return 2
                    }
                }

                recyclerView.layoutManager = staggeredGridLayoutManager
            }

        }
    }

    /**
     * Each call builds a new list, so callers always hand the adapter a fresh instance.
     */
    internal fun getListDeviceDatas(): MutableList<Device> {
        val data = mutableListOf<Device>()
        if (roomPo?.roomId == -1) {
            val allDevices = DeviceManage.getAllDeviceContainThird()
            // The two stable sorts leave online devices first, and within each online group,
            // switched-on devices first. For A(online 1, open 0), B(online 0, open 1) and C(online
            // 1, open 1), the open sort gives B, C, A and the online sort gives C, A, B.
            val temp = allDevices.filter {
                !isShareDevice(it)
            }.sortedByDescending { it.checkOpen }
                .sortedByDescending { it.checkOnline }

            data.addAll(
                temp
            )
            val temp2 = allDevices.filter {
                isShareDevice(it)
            }.sortedByDescending { it.checkOpen }
                .sortedByDescending { it.checkOnline }
            // The placeholder row is added only when at least one shared device exists, so owned
            // devices are never followed by an empty share heading.
            if (temp2.isNotEmpty()) {
                val device = SingleBleDevice()
                device.deviceId = SHARE_PLAC_PARAMS
                data.add(device)
                data.addAll(temp2)
            }
        } else {
            // Room pages use getAllDevice, not getAllDeviceContainThird, and never get a share
            // section.
            data.addAll(
                DeviceManage.getAllDevice().filter {
                    it.roomId == roomPo?.roomId
                }.sortedByDescending { it.checkOpen }.sortedByDescending { it.checkOnline }
            )
        }
        return data
    }


    inner class DeviceListAdapter : ZqsBaseQuickAdapter<Device, ZqsBaseViewHolder<Device>>(), LifecycleOwner {
        /**
         * A lifecycle owned only by the adapter; it is advanced nowhere but in the fragment's
         * onDestroy, and convert ties every device observer to it.
         */
        var adapterLifecycle = LifecycleRegistry(this)

        /**
         * 0 means list holders (view types 4 and 5); any other value means grid holders (6 and 7).
         * It is set from the view model's show mode.
         */
        var showMode = 1
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ZqsBaseViewHolder<Device> {
            return when (viewType) {

                4 -> {
                    ListGroupViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_group_list, parent, false)
                    )
                }
                5 -> {
                    ListViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_list, parent, false)
                    )
                }
                6 -> {
                    GridGroupViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_group_grid, parent, false)
                    )
                }
                7 -> {
                    GridViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_index_device_grid, parent, false)
                    )
                }
                else -> {
                    // Type 2, the share placeholder, lands here and gets a plain title holder
                    // without the IndexBaseViewHolder views.
                    return ZqsBaseViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.item_share_title, parent, false)
                    )
                }
            }

        }

        private fun setFullSpan(holder: RecyclerView.ViewHolder, boolean: Boolean = true) {
            val layoutParams = holder.itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = boolean;
            }

        }

        override fun getDefItemViewType(position: Int): Int {
            // The placeholder check comes first, because the placeholder is a bare SingleBleDevice
            // and would otherwise be typed as a device row.
            return if (data[position].deviceId == SHARE_PLAC_PARAMS) {
                2
            } else if (showMode == 0) {
                if (DeviceType.isGroupType(getDeviceType(data[position]))) {
                    4
                } else {
                    5
                }
            } else {
                if (DeviceType.isGroupType(getDeviceType(data[position]))) {
                    6
                } else {
                    7
                }
            }
        }

        override fun convert(holder: ZqsBaseViewHolder<Device>, item: Device) {
            // Placeholder rows use a plain ZqsBaseViewHolder, so the cast and the observers apply
            // only to device rows.
            if (item.deviceId != SHARE_PLAC_PARAMS) {
                holder as IndexBaseViewHolder
                // Observers tagged with this device id are removed before new ones are added, so
                // binding the same device again replaces the callback instead of stacking another.
                item.openObverse.deleteObserverByTag(item.deviceId)
                item.onlineObverse.deleteObserverByTag(item.deviceId)
                item.openObverse.addObserver(adapterLifecycle, item.deviceId) { _, deviceTag ->
                    if (holder.itemView.tag == deviceTag) {
                        holder.uiDeviceSwitch.setImageResource(
                            if (item.checkOpen == 1) {
                                R.mipmap.app_index_power_on
                            } else R.mipmap.app_index_power_offline
                        )
                        // Offline disables the switch and shows the mask over the card; online
                        // hides the mask and enables it.
                        val visi = if (item.checkOnline == 1) {
                            holder.uiDeviceSwitch.isEnabled = true
                            View.GONE
                        } else {
                            holder.uiDeviceSwitch.isEnabled = false
                            View.VISIBLE
                        }
                        // Visibility is written only when it differs, so a notification that
                        // changes nothing does not touch the mask.
                        if (visi != holder.uiMask.visibility) {
                            holder.uiMask.visibility = visi
                        }
                    }
                }
                // The online observer updates the switch state and the mask only; the power icon
                // is left to the open observer.
                item.onlineObverse.addObserver(adapterLifecycle, item.deviceId) { _, deviceTag ->
                    if (holder.itemView.tag == deviceTag) {
                        val visi = if (item.checkOnline == 1) {
                            (holder as IndexBaseViewHolder).uiDeviceSwitch.isEnabled = true
                            View.GONE
                        } else {
                            (holder as IndexBaseViewHolder).uiDeviceSwitch.isEnabled = false
                            View.VISIBLE
                        }
                        if (visi != (holder as IndexBaseViewHolder).uiMask.visibility) {
                            (holder as IndexBaseViewHolder).uiMask.visibility = visi
                        }
                    }

                }
            }
            super.convert(holder, item)
        }

        override fun getLifecycle(): Lifecycle {
            return adapterLifecycle
        }
    }

    @SuppressLint("NonConstantResourceId")
    inner open class IndexBaseViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {
        val uiContent = view.findViewById<ViewGroup>(R.id.cv_content_device)
        val uiMask = view.findViewById<ViewGroup>(R.id.index_device_list_mask)
        val uiCard: ViewGroup = view.findViewById(R.id.card_con)
        val uiDeviceType: ImageView = view.findViewById(R.id.index_device_type)
        val uiDeviceIcon: ImageView = view.findViewById(R.id.index_device_icon)
        val uiDeviceName: TextView = view.findViewById(R.id.index_device_name)
        val uiDeviceSwitch: ImageView = view.findViewById(R.id.index_device_switch)
        val uiDeviceDrawer: ImageView = view.findViewById(R.id.index_device_drawer)
        var deviceId: String? = null
        var switchJob: Job? = null
        override fun bind(item: Device, position: Int) {
            super.bind(item, position)
            // The tag is what the open and online observers compare against, so it must be the
            // device id of the item being shown.
            itemView.tag = item.deviceId
            // Any redraw job still pending for the device this holder showed before is cancelled,
            // so it cannot repaint the recycled row.
            switchJob?.cancel()
            uiDeviceName.text = item.deviceName
            deviceId = item.deviceId
            getDeviceNetIcon(item)?.let { icon ->
                uiDeviceType.setImageResource(icon)
            }
            GlideApp.with(this@DeviceListFragment)
                .load(getDeviceModelIcon(item))
                .into(uiDeviceIcon)
            // A fresh lookup in DeviceManage by id, captured for the drawer checks and its click
            // handler; if it finds nothing, the drawer stays hidden and clicks do nothing.
            val refreshItem = DeviceManage.findDeviceById(item.deviceId)
            // The drawer appears only for device type code "01" whose network is not "03"; every
            // other case hides it.
            if (refreshItem?.getDeviceTypeCode() == "01") {
                if (refreshItem?.network == "03") {
                    uiDeviceDrawer.visibility = View.GONE
                } else {
                    uiDeviceDrawer.visibility = View.VISIBLE
                }
            } else {
                uiDeviceDrawer.visibility = View.GONE
            }
            uiDeviceDrawer.setOnClickListener {
                val temp = refreshItem?.getDpIds()
                // The drawer dialog opens only when the looked-up device is online at click time,
                // not at bind time.
                if (refreshItem?.checkOnline == 1) {
                    HomePageDrawerDialog(context!!, this@DeviceListFragment, temp, refreshItem).showPopupWindow()
                }
            }
            val marginVisi: Int
            if (item.checkOnline == 1) {
                marginVisi = View.GONE
                uiDeviceSwitch.isEnabled = true
            } else {
                marginVisi = View.VISIBLE
                uiDeviceSwitch.isEnabled = false
            }
            uiDeviceSwitch.setImageResource(
                if (item.checkOpen == 1) {
                    R.mipmap.app_index_power_on
                } else R.mipmap.app_index_power_offline
            )
            uiMask.visibility = marginVisi
            if (item.isSwitchEnable()) {
                uiDeviceSwitch.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the switch's space, so the card layout does not
                // shift for devices without a switch.
                uiDeviceSwitch.visibility = View.INVISIBLE
            }
            uiCard.setOnClickListener {
                openDeviceMpaas(item)
            }
            // Returns true so the long press is consumed and does not also fire the click that
            // opens the device page.
            uiCard.setOnLongClickListener {
                ComfirmDialog(
                    itemView.context,
                    null,
                    null,
                    getString(R.string.device_list_fragment_text3),
                    null,
                    null,
                    {
                        // Confirming deletes groups through the server group delete and everything
                        // else through deleteDevice's type-specific paths.
                        if (item is GroupDevice) {
                            deleteGroup(item)
                        } else {
                            deleteDevice(item)
                        }
                    },
                    0,
                    getResColor(R.color.firmware_upgrade_prompt_bg)
                ).showPopupWindow()
                true
            }
            uiDeviceSwitch.setOnClickListener {
                // Only isCozyLife devices toggle in place; for the others the switch just opens
                // the device page, like a tap on the card.
                if (item.isCozyLife()) {
                    // A checkOpen of 0 turns the device on; any other value, not just 1, turns it
                    // off.
                    if (item.checkOpen == 0) {
                        item.letDeviceOn()
                    } else {
                        item.letDeviceOff()
                    }
                    switchJob?.cancel()
                    // The job starts on the device's scope and hops to Main to redraw the icon
                    // from checkOpen as it stands then; the job is kept so a later click or rebind
                    // can cancel it.
                    switchJob = item.deviceScope.launch(Dispatchers.IO) {
                        withContext(Dispatchers.Main) {
                            uiDeviceSwitch.setImageResource(
                                if (item.checkOpen == 1) {
                                    R.mipmap.app_index_power_on
                                } else R.mipmap.app_index_power_offline
                            )
                        }
                    }
                    VibrateUtils.vibrateByVar(50)
                } else {
                    openDeviceMpaas(item)
                }
            }

        }

        fun openDeviceMpaas(item: Device) {
            if (item is GroupDevice) {
                // A group with no members gets a confirm dialog instead of opening directly. One
                // callback opens the page anyway and the other deletes the group; the return stops
                // the page from also opening below.
                if (item.groupDevices.size == 0) {
                    ComfirmDialog(
                        context,
                        getString(R.string.app_text543),
                        getString(R.string.app_text544),
                        getString(R.string.app_text545),
                        null,
                        {
                            item.getMpaas()?.open()
                        },
                        {
                            deleteGroup(item)
                        },
                        getResColor(R.color.cozylife_theme_black_000000)
                    ).showPopupWindow()
                    return
                }
            }
            // getMpaas can yield null, and then nothing opens.
            item.getMpaas()?.open()
        }

        fun deleteDevice(item: Device) {
            // Third-party BLE devices are removed from the repository (when the id is non-null)
            // and from DeviceManage locally, with no unbind and no list rebuild here.
            if (item is BleThirdDevice) {
                item.deviceId?.apply {
                    repository.rmBleThirdDevice(this)
                }
                DeviceManage.rmDevice(item)
                ToastUtils.show(getString(R.string.device_list_fragment_text1))
            } else if (item.isLocalDevice()) {
                // Local devices need a non-null deviceId; the repository entry is removed before
                // unbind and removal from DeviceManage.
                repository.rmLocalDevice(item.deviceId!!)
                item.unbind()
                DeviceManage.rmDevice(item)
            } else if (item.isZigBeeOfflineSubDevice()) {
                // Offline ZigBee sub-devices only get an unbind message; they are not removed from
                // DeviceManage on this path.
                item.sendUnBindMessage()
            } else {
                // Other devices unbind inside a coroutine. A failure is shown as a toast with the
                // exception message, and the last callback rebuilds the list whether the unbind
                // succeeded or failed.
                rxLifeScope.launch(
                    {
                        item.unbind()
                        DeviceManage.rmDevice(item)
                    },
                    {
                        ToastUtils.show(it.message)
                    },
                    {
                    },
                    {
                        listViewAdapter.setNewInstance(getListDeviceDatas())
                    }
                )
            }
        }

        fun deleteGroup(item: Device) {
            // Same callback layout as the unbind path in deleteDevice: the server deletes the
            // group first, errors are toasted, then the list is rebuilt.
            rxLifeScope.launch(
                {
                    // The awaited server delete comes first; if it throws, the toast, unbind and
                    // local removals below are skipped.
                    repository.toDeleteGroup(item.deviceId!!).await()
                    ToastUtils.show(getString(R.string.device_list_fragment_text1))
                    item.unbind()
                    // The group is dropped from the local group list as well as from DeviceManage,
                    // so getListDeviceDatas no longer returns it.
                    repository.rmDeviceFromGroupListInLocal(item.deviceId!!)
                    DeviceManage.rmDevice(item)
                },
                {
                    ToastUtils.show(it.message)
                },
                {
                },
                {
                    listViewAdapter.setNewInstance(getListDeviceDatas())
                }
            )
        }


    }


    @SuppressLint("NonConstantResourceId")
    inner class ListViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(item: Device, position: Int) {
            super.bind(item, position)
        }
    }

    inner class GridViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(item: Device, position: Int) {
            super.bind(item, position)

        }
    }

    inner class ListGroupViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(item: Device, position: Int) {
            super.bind(item, position)
        }
    }

    inner class GridGroupViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(item: Device, position: Int) {
            super.bind(item, position)
        }
    }

    inner class AlignViewHolder(view: View) : IndexBaseViewHolder(view) {
        override fun bind(item: Device, position: Int) {
        }
    }

    override fun isOpenLog(): Boolean {
        return false
    }

}
