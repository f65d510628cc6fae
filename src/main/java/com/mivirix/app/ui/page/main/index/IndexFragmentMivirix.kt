package com.mivirix.app.ui.page.main.index

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.oupespower.app.R
import com.alibaba.fastjson.JSON
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.addSyncBleDeviceOffline
import com.mivirix.app.lib.repository.rmBleThirdDevice
import com.mivirix.app.lib.repository.rmDeviceFromGroupListInLocal
import com.mivirix.app.lib.repository.rmLocalDevice
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.getDeviceType
import com.mivirix.app.lib.utils.getDeviceTypeCode
import com.mivirix.app.lib.utils.getMpaas
import com.mivirix.app.lib.utils.isLocalDevice
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.isZigBeeOfflineSubDevice
import com.mivirix.app.lib.utils.refreshByApp
import com.mivirix.app.lib.utils.skipToConfigGuide
import com.mivirix.app.lib.utils.skipToConfigGuideLqAndroid12
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.toBleDeviceOfflinePo
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.DiscoveryDeviceDialog
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.app.ui.page.main.MyFragmentMivirix
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.third.BleThirdDevice

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home screen fragment that lists every device held by DeviceManage. The list is rebuilt from
 * DeviceManage whenever data may have changed, by creating a fresh MyAdapter rather than notifying
 * the old one. It also offers add, delete and open actions on the rows.
 */
@LayoutId(R.layout.fragment_index2)
class IndexFragmentMivirix : BaseVmFragment() {
    @BindView(R.id.head_title)
    lateinit var head_title: TextView

    @BindView(R.id.head_back)
    lateinit var head_back: ImageView

    @BindView(R.id.head_right_iv)
    lateinit var head_right_text: ImageView

    @BindView(R.id.tv_test)
    lateinit var tvTest: TextView

    @BindView(R.id.device_list)
    lateinit var rv: RecyclerView

    @BindView(R.id.add_device_btn)
    lateinit var add_device: RadiusButton

    @BindView(R.id.srl_simple)
    lateinit var refresh: SwipeRefreshLayout

    @BindView(R.id.empty_view2)
    lateinit var empty_view_index: FrameLayout

    /**
     * Holds the fragment's device list; the rows are drawn from the list inside each MyAdapter
     * instance.
     */
    var oList: MutableList<Device> = ArrayList<Device>()
    /**
     * Swapped for a new instance on every refresh, so it always reflects the DeviceManage snapshot
     * taken at that moment.
     */
    private var adapter: MyAdapter? = null

    private var myDialog // 自定义dialog
            : DiscoveryDeviceDialog? = null
    /**
     * Filled by getdeviceTypeName on each call, reloaded from DeviceModelManage every time.
     */
    lateinit var deviceModelV2Pos: List<DeviceModelV2Po>
    /**
     * Scratch result of getdeviceTypeName; it is reset to an empty string at the start of each
     * call.
     */
    lateinit var tempname: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Light status bar text over the header, with head_full_screen taking the status bar's
        // height.
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .statusBarView(view.findViewById(R.id.head_full_screen))
            .init()

        // The adapter is built synchronously from whatever DeviceManage holds right now, and the
        // spinner is stopped at once rather than when onInitData finishes. Data arriving later
        // reaches the screen through the updateDeviceList observer in inits.
        refresh.setOnRefreshListener {
            CozyLifeApplication.mainVM = mainVM
            mainVM.onInitData()
            // as the other home list does: each device reads its state again (a BLE device reconnects)
            DeviceManage.forEachDevice { it.refreshByApp() }
            adapter = context?.let { MyAdapter(getListDeviceDatas()) }
            rv.adapter = adapter
            refresh.isRefreshing = false
        }
        // The no-argument Handler binds to this thread's looper, the main one here; the layout
        // manager and adapter are attached again 1400 ms after the view is created.
        Handler().postDelayed({
            rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = context?.let { MyAdapter(getListDeviceDatas()) }
            rv.adapter = adapter
        }, 1400)
        // Must run after the view exists, because its observers are tied to viewLifecycleOwner.
        inits()
    }

    /**
     * Each resume publishes this fragment's view model globally and reloads data. The list is
     * shown at once, then rebuilt again 3400 ms later so that devices loaded in between also
     * appear.
     */
    override fun onResume() {
        super.onResume()

        CozyLifeApplication.mainVM = mainVM
        mainVM.onInitData()

        rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = context?.let { MyAdapter(getListDeviceDatas()) }
        rv.adapter = adapter

        Handler().postDelayed({
            CozyLifeApplication.mainVM = mainVM
            mainVM.onInitData()
            rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = context?.let { MyAdapter(getListDeviceDatas()) }
            rv.adapter = adapter
        }, 3400)
    }

    @OnClick(R.id.img_bottem_my)
    fun onClickToMy() {
        skipToFragment(MyFragmentMivirix())
    }

    @OnClick(R.id.head_right_iv)
    fun onClickAdd() {
        // API level 31 and above (Android 12+) takes the separate config guide; older versions use
        // the plain BLE guide.
        if (Build.VERSION.SDK_INT > 30) {
            skipToConfigGuideLqAndroid12(DeviceNetType.BLE)
        } else {
            skipToConfigGuide(DeviceNetType.BLE)
        }
    }

    @OnClick(R.id.add_device_btn)
    fun onClickAddDevice() {
        // Same version split as onClickAdd, reached from the add button on the empty view.
        if (Build.VERSION.SDK_INT > 30) {
            skipToConfigGuideLqAndroid12(DeviceNetType.BLE)
        } else {
            skipToConfigGuide(DeviceNetType.BLE)
        }
    }

    /**
     * Both sorts are stable, so the second keeps the first's order among ties. For example,
     * A(online 1, ts 10), B(0, ts 30) and C(1, ts 20) first become B, C, A and then C, A, B:
     * online devices come first, newest bound first within each group. The method also toggles the
     * empty view, so calling it changes the screen as a side effect.
     */
    private fun getListDeviceDatas(): MutableList<Device> {
        val list: MutableList<Device> = mutableListOf()
        list.addAll(
            DeviceManage.getAllDevice().sortedByDescending { it.bindTimestamp }
                .sortedByDescending { it.checkOnline })
        if(list.size > 0){
            empty_view_index.visibility = View.GONE
            rv.visibility=View.VISIBLE
        }else{
            rv.visibility=View.GONE
            empty_view_index.visibility = View.VISIBLE
        }
        return list
    }

    /**
     * 指定设备弹框
     */
    fun discoveryDevice() {
        // Any dialog already showing is dismissed before a new one replaces it in myDialog.
        if (myDialog != null) {
            myDialog = myDialog
            myDialog?.dismiss()
        }
        // Needs an attached context; without one myDialog stays null and the following non-null
        // assertions throw.
        myDialog = context?.let { DiscoveryDeviceDialog(it, R.style.BottomDialog) }
        myDialog!!.setTitle(getResString(R.string.app_text4012))
        myDialog!!.setMessage(getResString(R.string.app_text4011))
        // Confirming opens the BLE device search page and closes the dialog.
        myDialog!!.setYesOnclickListener(getResString(R.string.dialog_btn_comfirm)) {
            skipToFragment(
                BleDeviceSearchFragment()
            )
            myDialog!!.dismiss()
        }
        myDialog!!.setNoOnclickListener(getResString(R.string.dialog_btn_cancel)) {
            myDialog!!.dismiss()
        }
        if (!myDialog!!.isShowing) {
            myDialog!!.show()

            // The shown instance is captured so that the 5000 ms timer closes this dialog even if
            // myDialog points to a newer one by then. The timer then cancels itself.
            val shownDialog = myDialog!!
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    shownDialog.dismiss()
                    timer.cancel()
                }
            }, 5000)
        }
        myDialog = myDialog
    }

    /**
     * 初始化信息和数据
     */
    fun inits() {
        // Observation of scanned devices begins only after a 20000 ms delay. LiveData then hands
        // the observer the latest value it holds, so a scan result made during the wait still
        // triggers the dialog.
        viewScope.async(Dispatchers.Main) {
            //发现新设备
            delay(20000)

            mainVM.scanDeviceList.observe(viewLifecycleOwner){
                // Every non-empty emission opens the dialog again; discoveryDevice closes any
                // earlier one first.
                if(it.size>0){
                    discoveryDevice()
                }
            }

        }
        // the list is drawn again each time the devices came from the cloud (start, pull to refresh, cmd 4)
        mainVM.updateDeviceList.observe(viewLifecycleOwner) {
            adapter = context?.let { MyAdapter(getListDeviceDatas()) }
            rv.adapter = adapter
        }
        //监听服务器推送给客户端的消息
        NetApi.addServerSendMessageToClientListener2(lifecycle) {
            val message = JSON.parseObject(it["message"])
            message?.run {
                if (containsKey("cmd")) {
                    val cmd = getInteger("cmd")
                    cmd?.run {
                        if (cmd == 4) {
                            //收到cmd为4的消息时刷新设备列表
                            viewScope.launch(Dispatchers.Main) {
                                // The empty callback means the reload's result is only seen
                                // through observers such as updateDeviceList.
                                mainVM.updateUserDeviceList {

                                }
                            }
                        }
                    }
                }
            }

        }

    }

    inner class MyAdapter(
        listDeviceDatas: MutableList<Device>
    ) :
        RecyclerView.Adapter<MyViewHolder>() {
        /**
         * A snapshot taken when the adapter is built; later DeviceManage changes show only after a
         * new adapter is set.
         */
        var oList: MutableList<Device> = listDeviceDatas
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val myView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_index_item_device, parent, false)
            return MyViewHolder(myView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // A checkOnline above zero counts as online and selects the connected background and
            // icon. Zero or below shows the offline look.
            if (oList[position].checkOnline > 0) {
                holder.constraintlyout.setBackgroundResource(R.mipmap.index_list_item_img_device)
                holder.imgconnet.setImageResource(R.mipmap.device_img_connet)
            } else {
                holder.constraintlyout.setBackgroundResource(R.mipmap.cozylife_theme_black_bg)
                holder.imgconnet.setImageResource(R.mipmap.device_img_noconnet)
            }
            // A model without an icon shows the default image, not the icon a recycled row held.
            if (oList[position].getDeviceModelIcon() != null) {
                GlideApp.with(this@IndexFragmentMivirix).load(oList[position].getDeviceModelIcon())
                    .into(holder.deviceimg)
            } else {
                GlideApp.with(this@IndexFragmentMivirix).clear(holder.deviceimg)
                holder.deviceimg.setImageResource(R.mipmap.main_ic_device)
            }
            holder.imgitem.setImageResource(R.mipmap.power_index_img_item)
            holder.textView.text = "${oList[position].deviceName}";
            // Falls back to an empty label when the device has no type code.
            holder.texttypeView.text = "${oList[position].getDeviceTypeCode()?.let {
                getdeviceTypeName(
                    it
                )
            } ?: ""}"
            // Both listeners look up the row through the position captured at bind time in this
            // adapter's list.
            holder.rootView.setOnClickListener {
                // Opens the device page only when getMpaas returns a value; otherwise the tap does
                // nothing.
                oList[position].getMpaas()?.open()
            }
            holder.rootView.setOnLongClickListener {
                ComfirmDialog(context,
                    null,
                    null,
                    getString(R.string.device_list_fragment_text3),
                    null,
                    null,
                    {

                        // Any type other than COMMON, BLE_THIRD and ZIGBEE is handled as a group
                        // and deleted through the group endpoint. Those three types go through
                        // deleteDevice.
                        if (oList[position].getDeviceType() != DeviceType.COMMON && oList[position].getDeviceType() != DeviceType.BLE_THIRD
                            && oList[position].getDeviceType() != DeviceType.ZIGBEE
                        ) {
                            deleteGroup(oList[position])
                        } else {
                            deleteDevice(oList[position])
                        }
                    },
                    0,
                    getResColor(R.color.cozylife_theme_black_ff191919)
                ).showPopupWindow()
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                true
            }
        }

        override fun getItemCount(): Int {
            return oList.size
        }

    }

    /**
     * Branch order matters: BleThirdDevice is checked before the local and ZigBee cases. The
     * third-party, local and server-unbind branches rebuild the list afterwards.
     */
    fun deleteDevice(device: Device) {
        if (device is BleThirdDevice) {
            device.deviceId?.let {
                repository.rmBleThirdDevice(it)
            }
            DeviceManage.rmDevice(device)
            ToastUtils.show(getString(R.string.device_list_fragment_text1))
            adapter = context?.let { MyAdapter(getListDeviceDatas()) }
            rv.adapter = adapter
        } else if (device.isLocalDevice()) {
            // 本地设备删除时需要调用数据库中将 设备列表删除
            repository.rmLocalDevice(device.deviceId!!)
            // Unbinding happens after the database row is removed and before the device leaves
            // DeviceManage.
            device.unbind()
            DeviceManage.rmDevice(device)
            adapter = context?.let { MyAdapter(getListDeviceDatas()) }
            rv.adapter = adapter
        } else if (device.isZigBeeOfflineSubDevice()) {
            // 删除zigbee的离线子设备
            device.sendUnBindMessage()
        } else {
            // The four lambdas run as the work, the error handler (failure toast), the start hook
            // (loading dialog shown) and the finish hook (loading dialog hidden). A failure
            // anywhere in the work, including the server unbind, skips the local removal.
            this.rxLifeScope.launch({
                val awaitObj = mainVM.repository
                    .toUnbindDevice(device.deviceId!!, device.deviceKey!!).await()
                ToastUtils.show(getString(R.string.device_list_fragment_text1))
                // A shared device is only dropped from DeviceManage and is not unbound locally.
                if (!device.isShareDevice()) {
                    // An offline BLE single device is recorded for a later offline sync, because
                    // it cannot be reached now.
                    if (device.checkOnline == 0 && device is SingleBleDevice && device.deviceNetType == DeviceNetType.BLE) {
                        Repository.getGlobalRepository()
                            .addSyncBleDeviceOffline(device.toBleDeviceOfflinePo())
                    }
                    device.unbind()
                }
                DeviceManage.rmDevice(device)
                rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                adapter = context?.let { MyAdapter(getListDeviceDatas()) }
                rv.adapter = adapter
            }, {
                ToastUtils.show(getString(R.string.device_list_fragment_text2))
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }
    }

    /**
     * The server deletion must succeed before the device is unbound, removed from the local group
     * list and from DeviceManage. Any error shows the failure toast instead. Needs a non-null
     * deviceId.
     */
    fun deleteGroup(device: Device) {
        this.rxLifeScope.launch(
            {
                val awaitObj = mainVM.repository
                    .toDeleteGroup(device.deviceId!!).await()
                ToastUtils.show(getString(R.string.device_list_fragment_text1))
                device.unbind()
                repository.rmDeviceFromGroupListInLocal(device.deviceId!!)
                DeviceManage.rmDevice(device)
                adapter = context?.let { MyAdapter(getListDeviceDatas()) }
                rv.adapter = adapter
            },
            {
                ToastUtils.show(getString(R.string.device_list_fragment_text2))
            },
            {
                showLoadingDialog()
            },
            {
                hideLoadingDialog()
            }
        )
    }

    /**
     * This is a linear scan, so the last matching model wins. When nothing matches, an empty
     * name is returned.
     */
    fun getdeviceTypeName(deviceTypeCode: String): String {
        // Needs the model list to be loaded, because a null list makes the assertion throw.
        deviceModelV2Pos = DeviceModelManage.getDeviceModels()!!
        tempname = ""
        // With an empty model list the range 0..-1 is empty, so the loop body never runs.
        for (i in 0..deviceModelV2Pos.size - 1) {
            if (deviceModelV2Pos[i].deviceTypeCode == deviceTypeCode) {
                tempname = deviceModelV2Pos[i].deviceTypeName
            }
        }
        return tempname
    }

    /**
     * Needs DeviceModelManage to know the pid; a null name makes the assertion throw.
     */
    fun getdeviceTypeNamebyPid(pid: String): String {
        return DeviceModelManage.getDeviceTypeNameByPid(pid)!!
    }

    /**
     * Looks up each row's child views once, when the holder is created, so binding only sets their
     * content.
     */
    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.textView) as TextView;
        var texttypeView: TextView = itemView.findViewById(R.id.tv_name_type) as TextView;
        var rootView: LinearLayout = itemView.findViewById(R.id.rootview) as LinearLayout;
        var constraintlyout: ConstraintLayout = itemView.findViewById(R.id.index_constraint_lyout)
        var imgconnet: ImageView = itemView.findViewById(R.id.is_img_connet)
        var imgitem: ImageView = itemView.findViewById(R.id.is_img_item)
        var deviceimg: ImageView = itemView.findViewById(R.id.deviceimgView)
    }

}
