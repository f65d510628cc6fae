/*
 * Builds a device list for one room, or for the whole home, and records which devices the user has
 * ticked for a scene in selectMap. The room and the map come in through the constructor and are
 * saved as JSON in onSaveInstanceState. onLazyLoad parses them back, finds the RecyclerView and
 * fills the adapter from getListDeviceDatas. That list can hold placeholder SingleBleDevice rows
 * whose deviceId is a marker string, and getDefItemViewType turns each marker into its own view
 * type. Each real row's checkbox and card write into selectMap.
 */
package com.mivirix.app.ui.page.main.index.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.mpaas.cnav.SceneTinyTitleView
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.getDeviceNetIcon
import com.mivirix.app.lib.utils.getDeviceType
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.isZigBeeOfflineSubDevice
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseQuickAdapter
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice

@LayoutId(R.layout.fragment_scene_device_list)
class SceneDeviceListFragment : BaseVmFragment {

    constructor()
    /**
     * Kotlin stores a reference to the map here, so ticks made in this list change the caller's
     * own map; a map restored in onLazyLoad is a new map parsed from JSON.
     */
    constructor(roomPo: RoomPo, selectMap: MutableMap<String, Boolean>) : this() {
        this.roomPo = roomPo
        this.selectMap = selectMap
    }

    /**
     * A roomId of -1 selects the whole-home listing in getListDeviceDatas; any other value keeps
     * only devices with that roomId.
     */
    private lateinit var roomPo: RoomPo

    private var uiListSelf: RecyclerView? = null

    private val listViewAdapter = DeviceListAdapter()
    lateinit var selectMap: MutableMap<String, Boolean>

    override fun onSaveInstanceState(outState: Bundle) {
        // roomPo and selectMap are always set together, so checking roomPo alone is enough before
        // both are serialized.
        super.onSaveInstanceState(outState)
        if (::roomPo.isInitialized) {
            outState.putString("roomPo", roomPo.toJson())
            outState.putString("selectMap", selectMap.toJson())
        } else {
            outState.putString("roomPo", instanceState?.getString("roomPo"))
            outState.putString("selectMap", instanceState?.getString("selectMap"))
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt only once the mIsFirstLoaded flag is set, because getListDeviceDatas
        // reads roomPo and throws if it is still unset.
        if (mIsFirstLoaded){
            listViewAdapter?.setNewInstance(getListDeviceDatas())
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When a saved state exists, it replaces the constructor values before the list is built.
        instanceState?.apply {
            roomPo = JSONObject.parseObject(getString("roomPo","")).toJavaObject(RoomPo::class.java)
            selectMap = JSONObject.parseObject(getString("selectMap","")).toJavaObject(MutableMap::class.java)
                    as MutableMap<String, Boolean>
        }

        uiListSelf = view?.findViewById(R.id.device_list_self)
        // This must run after the restore above, since it builds rows from roomPo.
        initDeviceList()
    }

    private fun initDeviceList() {
        uiListSelf?.let { list ->
            list.adapter = listViewAdapter
            list.layoutManager = LinearLayoutManager(list.context)
            listViewAdapter?.setNewInstance(getListDeviceDatas())
            listViewAdapter?.addFooterView(
                    LayoutInflater.from(list.context).inflate(R.layout.item_device_list_empty_footer, list, false)
            )
            listViewAdapter?.footerWithEmptyEnable = false
            listViewAdapter?.isUseEmpty = true
            listViewAdapter?.setEmptyView(LayoutInflater.from(list.context)
                    .inflate(R.layout.empty_fragment_device_list, list, false)
                    .apply {
                        // The empty view gets the full screen width and the parent's height.
                        val w = ScreenUtils.getScreenWidth(this.context)
                        this.layoutParams = ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT)
                    })
        }
    }

    private fun getListDeviceDatas(): MutableList<Device> {
        val data: List<Device>
        val resultDatas = mutableListOf<Device>()
        //添加默认住宅展示的全部数据
        if (roomPo.roomId == -1) {
            //添加自己的设备
            data = DeviceManage.getAllDevice()

            // sortedByDescending is stable, so the second sort wins and bind time only orders
            // devices with equal checkOnline. For example, A(online 1, ts 5), B(0, 9) and C(1, 7)
            // become B,C,A after the first sort and C,A,B after the second.
            val mySortList = data
                    .filter { !isShareDevice(it) && !isZigBeeOfflineSubDevice(it) }
                    .sortedByDescending { it.bindTimestamp }
                    .sortedByDescending { it.checkOnline }
            resultDatas.addAll(mySortList)
            // An odd count of own devices gets one ALIGN marker row, so 3 devices become 4 rows
            // before the shared section.
            if (mySortList.size % 2 != 0) {
                val emptyDevice = SingleBleDevice()
                emptyDevice.deviceId = ALIGN_PLAC_PARAMS
                resultDatas += emptyDevice
            }

            //添加共享设备
            val ownShareList = data
                    .filter { isShareDevice(it) && !isZigBeeOfflineSubDevice(it) }
                    .sortedByDescending { it.bindTimestamp }
                    .sortedByDescending { it.checkOnline }
            // The SHARE marker row is added only when at least one shared device exists, and it
            // goes directly before the shared devices.
            if (!ownShareList.isNullOrEmpty()) {
                val emptyDevice = SingleBleDevice()
                emptyDevice.deviceId = SHARE_PLAC_PARAMS
                resultDatas += emptyDevice
                resultDatas.addAll(ownShareList)
            }
        } else {
            // In room mode there is no shared split, no marker rows and no ZigBee offline filter;
            // rows are only sorted the same way.
            data = DeviceManage.getAllDevice().filter { it.roomId == roomPo.roomId }
            resultDatas.addAll(
                    data
                            .sortedByDescending { it.bindTimestamp }
                            .sortedByDescending { it.checkOnline }
            )
        }
        return resultDatas
    }

    inner class DeviceListAdapter : ZqsBaseQuickAdapter<Device, ZqsBaseViewHolder<Device>>(){

        /**
         * These strings equal the companion constants used to build the marker rows, so the
         * deviceId comparisons in getDefItemViewType match.
         */
        private val SHARE_PLAC_PARAMS = "share_palc_params"
        private val ALIGN_PLAC_PARAMS = "align_palc_params"

        /**
         * 自定义视图类型
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ZqsBaseViewHolder<Device> {
            // Type 2 is the shared-section title, 3 a blank row, 4 a group device and 5 a single
            // device; an unknown type falls back to the title layout.
            return when (viewType) {
                2 -> ZqsBaseViewHolder<Device>(LayoutInflater.from(parent.context).inflate(R.layout.item_share_title, parent, false)).apply { setFullSpan(this) }
                // The ALIGN row has zero height and is disabled, so it takes up a slot but shows
                // nothing and cannot be used.
                3 -> ZqsBaseViewHolder<Device>(View(context)).apply { itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                    itemView.isEnabled = false
                }
                4 -> ListGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_index_scene_device_group_list, parent, false))
                5 -> ListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_index_scene_device_list, parent, false))
                else -> ZqsBaseViewHolder<Device>(LayoutInflater.from(parent.context).inflate(R.layout.item_share_title, parent, false)).apply { setFullSpan(this) }
            }
        }

        override fun getDefItemViewType(position: Int): Int {
            // The markers are checked first, so placeholder rows never reach the group-type test.
            return when {
                data[position].deviceId == SHARE_PLAC_PARAMS -> 2
                data[position].deviceId == ALIGN_PLAC_PARAMS -> 3
                DeviceType.isGroupType(data[position].getDeviceType()) -> 4
                else -> 5
            }
        }
    }

    open inner class IndexBaseViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {
        val uiContent: ViewGroup = view.findViewById(R.id.cv_content_device)
        val uiMask: ViewGroup = view.findViewById(R.id.index_device_list_mask)
        val uiCard: ViewGroup = view.findViewById(R.id.card_con)
        val uiDeviceType: ImageView = view.findViewById(R.id.index_device_type)
        val uiDeviceIcon: ImageView = view.findViewById(R.id.index_device_icon)
        val uiDeviceName: TextView = view.findViewById(R.id.index_device_name)
        val uiDeviceSwitch: ImageView = view.findViewById(R.id.index_device_switch)
        /**
         * This holds the device most recently bound to this holder; the click listeners read it
         * when clicked, not when bound.
         */
        var deviceId:String?=null

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            uiDeviceName.text = device.deviceName
            deviceId = device.deviceId

            //在线
            if (device.checkOnline == 1) {
                uiMask.visibility = View.GONE
                uiDeviceSwitch.isEnabled = true
            } else {
                uiMask.visibility = View.VISIBLE
                uiDeviceSwitch.isEnabled = false
            }

            // A device with no entry in selectMap counts as unselected.
            uiDeviceSwitch.setImageResource(if(selectMap[deviceId] == true)R.mipmap.app_check_flag25_blue_selected else R.mipmap.app_check_flag25_unselected)
            uiDeviceSwitch.setOnClickListener {
                // A missing or false entry becomes true, and true becomes false.
                selectMap[deviceId!!] = !(selectMap[deviceId!!]==true)
                uiDeviceSwitch.setImageResource(if (selectMap[deviceId] == true)R.mipmap.app_check_flag25_blue_selected else R.mipmap.app_check_flag25_unselected)
            }
            uiDeviceSwitch.visibility = View.VISIBLE
            uiCard.setOnClickListener {
                //在线
                if (device.checkOnline == 1) {
                    // Only online devices open the scene page, and its callback always marks the
                    // device as selected; it never clears it.
                    device.openSceneMpass(SceneTinyTitleView(context!!) {
                        selectMap[deviceId!!] = true
                        uiDeviceSwitch.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                    })
                }
            }

            GlideApp.with(this@SceneDeviceListFragment)
                    .load(device.getDeviceNetIcon())
                    .into(uiDeviceType)

            GlideApp.with(this@SceneDeviceListFragment)
                    .load(device.getDeviceModelIcon())
                    .into(uiDeviceIcon)

            // This runs after the online check and can override it. An online G24 device ends with
            // a visible mask while its checkbox stays enabled.
            when {
                //离线
                device.deviceNetType == DeviceNetType.G24 -> {
                    uiMask.visibility = View.VISIBLE
                    // A clickable mask takes the taps that reach it.
                    uiMask.isClickable = true
                    uiMask.isFocusable = true
                }
                //组不在线
                device is GroupDevice && device.isEmpty() -> {
                    uiMask.visibility = View.VISIBLE
                    uiMask.isClickable = true
                    uiMask.isFocusable = true
                }

                else -> {
                    // The mask keeps the visibility set by the online check and only stops taking
                    // taps.
                    uiMask.isClickable = false
                    uiMask.isFocusable = false
                }
            }
        }
    }

    /**
     * Both holder types bind the same way; only the layout inflated in onCreateDefViewHolder
     * differs.
     */
    inner class ListViewHolder(view: View) : IndexBaseViewHolder(view)
    inner class ListGroupViewHolder(view: View) : IndexBaseViewHolder(view)

    companion object {
        private const val SHARE_PLAC_PARAMS = "share_palc_params"
        private const val ALIGN_PLAC_PARAMS = "align_palc_params"
    }
}
