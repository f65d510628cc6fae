/*
 * Holds LiveData the main screens observe and fills it through repository requests launched in
 * rxLifeScope. Each loader sets its LiveData only when the request returns, and runs its optional
 * complete callback in onFinally either way. The device sync fetches the grouped device list,
 * reconciles DeviceManage object by object in attach, then drops devices the reply no longer
 * names. A device is kept if it is in the reply, is stored on the phone, or is a ZigBeeDevice.
 * onInitData first adds the devices stored on the phone, then starts the four cloud loads.
 */
package com.mivirix.app.ui.page.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.mivirix.app.AppParams
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.http.pojo.UserDevicesPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getBleThirdDevices
import com.mivirix.app.lib.repository.getListShowMode
import com.mivirix.app.lib.repository.getLocalDevices
import com.mivirix.app.lib.repository.setListShowMode
import com.mivirix.app.lib.repository.setUserDeviceGroupListInLocal
import com.mivirix.app.lib.utils.addGroupDevice
import com.mivirix.app.lib.utils.addShareDevice
import com.mivirix.app.lib.utils.addShareGroupDevice
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.newGroupDevice
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.utils.convert.BeanConvert
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.G24Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.device.impl.ZigBeeDevice
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.scwang.smart.refresh.layout.constant.RefreshState
import rxhttp.retry
import java.util.Calendar

/**
 * The state the main screens share (one instance, in MainViewModelStoreOwner): the user, rooms,
 * devices, scenes and automations as the cloud last gave them, and the main page's UI state.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Requests made through this repository run in the model's rxLifeScope.
     */
    val repository = Repository(rxLifeScope)

    val userInfos = MutableLiveData<UserInfoPo>()
    /**
     * RoomListFragment observes this list, so any updateRoomList call redraws its rows.
     */
    val indexListRooms = MutableLiveData<List<RoomPo>>()
    /** unbound devices the BLE scan found (AppObverseRegister) */
    val scanDeviceList = MutableLiveData<List<BleScanPkgParser>>()
    val screenListData = MutableLiveData<List<SceneNewPo>>()
    val autoListData = MutableLiveData<List<MissionsPo>>()
    /** a new time each time DeviceManage was filled from the cloud */
    val updateDeviceList = MutableLiveData<Long>()
    /** the id of a device whose panel closed */
    val updateSingleDevice = MutableLiveData<String>()
    /**
     * Starts from the current reachability; the init listener keeps it current.
     */
    val networkIsToInternet = MutableLiveData(NetStatusManager.isEnableToInternet)
    private val sunDay = MutableLiveData<Boolean>()

    /**
     * The index page's pull sets this to true; AutoFragment sets it back to false once its reload
     * ends.
     */
    val indexIsRefresh = MutableLiveData(false)
    /**
     * AutoFragment treats 2 as its own tab.
     */
    val indexSelectTab = MutableLiveData(0)
    /** 0 list, 1 grid */
    val deviceListShowMode = MutableLiveData(repository.getListShowMode())
    val mainNavStatus = MutableLiveData(true)
    val currentBottomTabLv = MutableLiveData<Int>()
    val twoLevelIsShowing = MutableLiveData(false)
    val twoLevelRefreshAlpha = MutableLiveData<Float>()
    val twoLevelRefreshState = MutableLiveData<RefreshState>()
    val openTwoRefresh = MutableLiveData<Boolean>()
    val discoveryPageIndex = MutableLiveData(0)
    val discoveryRefreshEnable = MutableLiveData(true)
    val discoveryListRefresh = MutableLiveData<Boolean>()
    val endVideoListRefresh = MutableLiveData<Long>()
    /** (videoId, 1 liked | 2 unliked | 3 shared) */
    val videoModelChanged = MutableLiveData<Pair<Int, Int>>()

    /** the bottom tab chosen; MainActivity1 shows its page */
    var currentBottomTab = 0
        set(value) { field = value; currentBottomTabLv.value = value }
    var indexCurrentPage = 0

    /**
     * Renames the accessors, because the setter would otherwise have the same JVM name and
     * signature as the method setSceneList.
     */
    @get:JvmName("sceneListValue")
    @set:JvmName("assignSceneList")
    var sceneList: List<SceneNewPo>?
        get() = screenListData.value
        set(value) = setSceneList(value)

    init {
        // The third argument is internet reachability; postValue lets the callback run on any
        // thread.
        NetStatusManager.addListener(null) { _, _, internet -> networkIsToInternet.postValue(internet) }
    }

    /** Loads the user, rooms, devices and scenes. */
    fun onInitData() {
        // This call runs synchronously; the four loads below each launch their own coroutine, so
        // the order in which they finish is not fixed.
        addPhoneDevices()
        updateUserInfo()
        updateRoomList()
        updateUserDeviceList()
        updateSceneList()
    }

    fun updateUserInfo(success: (UserInfoPo) -> Unit = {}, complete: () -> Unit = {}) {
        // success runs only after userInfos is set, and only if the request did not throw;
        // complete runs in every case.
        rxLifeScope.launch({
            val info = repository.getUserInfo().await()
            userInfos.value = info
            success(info)
        }, onFinally = complete)
    }

    fun updateRoomList(complete: () -> Unit = {}) {
        rxLifeScope.launch({ indexListRooms.value = repository.getRoomList().await() }, onFinally = complete)
    }

    /** Fills DeviceManage from the cloud; [notify] tells the device lists to redraw. */
    fun updateUserDeviceList(notify: Boolean = true, complete: () -> Unit = {}) {
        rxLifeScope.launch({
            updateUserDeviceListAwait()
            if (notify) updateDeviceList.value = System.currentTimeMillis()
        }, onFinally = complete)
    }

    suspend fun updateUserDeviceListAwait() {
        // Fetches the grouped list. For example, a reply naming A and B, with DeviceManage holding
        // A, B, C and a ZigBee device Z and none stored on the phone, removes only C.
        val po = repository.getUserGroupDeviceList().await()
        // The reply is cached locally before DeviceManage is changed.
        repository.setUserDeviceGroupListInLocal(po)
        // Collects every id the reply names; only ids missing from it are candidates for removal
        // below.
        val ids = mutableSetOf<String>()
        po.bindDevices.forEach { attach(it, it.network, false, ids) }
        po.shareDevices.forEach { attach(it, it.network, true, ids) }
        po.groupDevices.forEach { attach(it, it.network, false, ids) }
        po.shareGroupDevices.forEach { attach(it, it.network, true, ids) }
        val kept = repository.getLocalDevices().map { it.deviceId }
        DeviceManage.allDevice.filter { it.deviceId !in ids && it.deviceId !in kept && it !is ZigBeeDevice }
            .forEach { DeviceManage.rmDevice(it) }
    }

    /** Updates the device of [po] in DeviceManage, or builds and adds it. */
    private fun attach(po: Any, network: String?, share: Boolean, ids: MutableSet<String>) {
        // Takes only a DevicePo or DeviceGroupPo; any other object returns before its id is
        // recorded.
        val id = (po as? UserDevicesPo.DevicePo)?.deviceId ?: (po as? UserDevicesPo.DeviceGroupPo)?.deviceId ?: return
        ids.add(id)
        val netType = DeviceNetType.switch(network)
        val held = DeviceManage.findDeviceById(id)
        // A held device is reused only when its kind (group or single) matches the reply. Its
        // fields are then copied onto the same object. A mismatch falls through, and a new device
        // replaces it.
        if (held != null && (held is GroupDevice) == (po is UserDevicesPo.DeviceGroupPo)) {
            BeanConvert().assign(held, po)
            held.token = AppParams.token // the openId a BLE device's key check (cmd 1 verify) carries
            return
        }
        // A null group means the network is not supported. The id was already recorded, so a held
        // device with that id is neither replaced nor removed by the sweep.
        val device: Device = if (po is UserDevicesPo.DeviceGroupPo) DeviceManage.newGroupDevice(network, netType) ?: return
        else when (netType) {
            DeviceNetType.BLE -> SingleBleDevice()
            DeviceNetType.WIFI -> SingleWifiDevice()
            DeviceNetType.WIFI_BLE -> WifiBleDevice()
            DeviceNetType.G24 -> G24Device()
            // An unknown network type returns the same way: the id stays recorded and any held
            // device stays as it is.
            null -> return
        }
        BeanConvert().assign(device, po)
        device.token = AppParams.token
        // The old device is removed only after its replacement has been built and filled.
        held?.let { DeviceManage.rmDevice(it) }
        when {
            device is GroupDevice && share -> DeviceManage.addShareGroupDevice(device)
            device is GroupDevice -> DeviceManage.addGroupDevice(device)
            // The share flag chooses the share lists; a plain device has isShareDevice set to
            // false explicitly before it is added.
            share -> DeviceManage.addShareDevice(device)
            else -> DeviceManage.addDevice(device.also { it.isShareDevice = false })
        }
    }

    /** Adds the devices kept on this phone: BLE devices used without binding, and third-party ones. */
    private fun addPhoneDevices() {
        // Only ids not already in DeviceManage are added, so calling onInitData again adds no
        // duplicates.
        repository.getLocalDevices().filter { DeviceManage.findDeviceById(it.deviceId) == null }
            .forEach { DeviceManage.addLocalDevice(it.toBleDevice()) }
        // Third-party devices are read for the current user and checked with their own lookup.
        repository.getBleThirdDevices(AppParams.userId).filter { DeviceManage.findDeviceContainThirdById(it.deviceId) == null }
            .forEach { DeviceManage.addDevice(BleThirdDevice().also { device -> BeanConvert().assign(device, it) }) }
    }

    /** [retry] more tries when it fails. */
    fun updateSceneList(retry: Int = 0, complete: () -> Unit = {}) {
        // retry(n) allows n extra attempts after a failure; the default of 0 means a single try.
        rxLifeScope.launch({ setSceneList(repository.getSceneNewList().retry(retry.toLong()).await()) }, onFinally = complete)
    }

    fun setSceneList(list: List<SceneNewPo>?) {
        screenListData.value = list
    }

    fun updateAutoList() {
        rxLifeScope.launch({ autoListData.value = repository.getAutoList(1).await() })
    }

    /** Called when a device's panel closes, to redraw its tile. */
    fun updateSingleDevice(deviceId: String, netType: DeviceNetType) {
        // postValue lets this be called from any thread.
        updateSingleDevice.postValue(deviceId)
    }

    fun closeTwoRefresh() {
        openTwoRefresh.value = false
    }

    fun setTwoLevelRefreshStatus(isShowing: Boolean) {
        twoLevelIsShowing.value = isShowing
    }

    fun setMainNavStatus(isShow: Boolean) {
        mainNavStatus.value = isShow
    }

    fun setIndexIsRefresh(isRefresh: Boolean) {
        indexIsRefresh.value = isRefresh
    }

    /**
     * Saved before it is published, so the initial value of deviceListShowMode reads it on the
     * next start.
     */
    fun setDeviceListShowMode(mode: Int) {
        repository.setListShowMode(mode)
        deviceListShowMode.value = mode
    }

    fun isSunDay(): LiveData<Boolean> = sunDay

    /** Day is 6:00 to 18:00 local time. */
    fun refreshSunStatus() {
        // 6..17 covers 06:00 to 17:59: at 17:59 it is day, at 18:00 night. The value changes only
        // when this is called.
        sunDay.value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) in 6..17
    }
}
