/*
 * Shows the BLE devices found by a scan in two lists and hands the user's choice to the next setup
 * step. One list holds devices whose product id maps to a known model; the other holds third-party
 * devices matched by BLE name. Scan callbacks from NetApi filter and dedupe each advertisement,
 * record it in dataDiscoveryList or thridDeviceList, then inflate a row whose tag carries that
 * record, and the later selection passes read the choice back through those tags. Selection state
 * is split across each DiscoveryDevicePo.isSelect, the counter selectNum, selectDeviceTypes for
 * dual rows, and uiThridDeviceSelectCheck for the single third-party pick. updateAllCheckUI must
 * run after every change to keep the confirm button and the select-all icon in step.
 */
package com.mivirix.app.ui.page.device.ble

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.oupespower.app.R

import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.mpaas.BleThirdMpaas
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.getIconByNetType
import com.mivirix.app.lib.utils.setHeadCommonIvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.alert.AlertDialog
import com.mivirix.app.ui.page.alert.InputWifiPwdDialog
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.createView
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.common.utils.tryCatch
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_ble_device_search)
class BleDeviceSearchFragment : BaseFragment {

    @BindView(R.id.head_title)
    lateinit var uiHeadTitle: TextView

    @BindView(R.id.head_right_iv)
    lateinit var uiHeadRightIv: ImageView

    @BindView(R.id.ble_device_search_refresh)
    lateinit var uiRefresh: SwipeRefreshLayout

    @BindView(R.id.cozylife_device_title)
    lateinit var uiCozylifeDeviceTitle: TextView

    @BindView(R.id.discovery_device_list)
    lateinit var uiCozyLifeList: LinearLayout

    @BindView(R.id.third_device_title)
    lateinit var uiThirdDeviceTitle: TextView

    @BindView(R.id.discovery_third_device_list)
    lateinit var uiThirdList: LinearLayout

    @BindView(R.id.discovery_device_list_scroll)
    lateinit var uiHeadRightScroll: NestedScrollView

    @BindView(R.id.discovery_device_all_select)
    lateinit var uiAllSelect: ImageView

    /**
     * Toggled by the select-all icon, but recomputed from selectNum and the list size on every
     * updateAllCheckUI call, so the icon's state always wins over the last tap.
     */
    private var isAllSelect = false

    @BindView(R.id.discovery_device_confirm)
    lateinit var uiConfirm: RadiusButton

    @BindView(com.mivirix.tiny.R.id.empty_view)
    lateinit var uiEmptyView: View

    /**
     * Count of selected rows in the first list; a dual row counts once per MAC, guarded by the
     * presence of its key in selectDeviceTypes. It drives both the confirm button state and the
     * select-all icon.
     */
    private var selectNum = 0

    /**
     * Kept so that a second scan error arriving while this dialog is showing is ignored instead of
     * stacking another dialog.
     */
    private var errorDialog: AlertDialog? = null


    /**
     * Parsers supplied through the constructor are listed at load time, before any live scan
     * callback arrives.
     */
    private var scanPkgParsers: List<BleScanPkgParser> = arrayListOf()


    /**
     * With the no-argument constructor the list stays empty, so only live scan results are shown.
     */
    constructor()

    constructor(scanPkgParsers: List<BleScanPkgParser>) {
        this.scanPkgParsers = scanPkgParsers
    }



    /**
     * Registers the scan listeners before restarting the scan below, so no result from the new
     * scan is missed.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonIvHeadEvent(
            getString(R.string.discovery_device_fragment_title), null
        )
        // Swipe-to-refresh is enabled only while the scroll view is at its top
        // (canScrollVertically(-1) is false), so a downward drag inside a scrolled list scrolls it
        // instead of refreshing; the flag is written only when it actually changes.
        uiHeadRightScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, _, _, _ ->
            if (v?.canScrollVertically(-1) == true && uiRefresh.isEnabled) {
                uiRefresh.isEnabled = false
            } else if (v?.canScrollVertically(-1) == false && !uiRefresh.isEnabled) {
                uiRefresh.isEnabled = true
            }
        })
        // The confirm button starts disabled until something is selected.
        uiConfirm.setSelectStatus(false, false)

        // Select-all applies only to the first list; any third-party pick is cleared because the
        // two kinds of selection are mutually exclusive.
        uiAllSelect.setOnClickListener {
            isAllSelect = !isAllSelect
            updateAllCozyLifeDeviceStatus(isAllSelect)
            updateAllCheckUI()

            setUnSelectBg(uiThridDeviceSelectCheck)
            uiThridDeviceSelectCheck = null
        }

        // Drops advertisements from bound devices, from MACs already listed, and from devices
        // whose product id is missing or has no known model.
        NetApi.addDiscovertyBleDeviceListener(lifecycle) { bleParse: BleScanPkgParser ->
            if (bleParse.isBind) return@addDiscovertyBleDeviceListener

            // This is an early filter; the same MAC test is repeated inside the coroutine, where
            // the list is actually mutated.
            if (dataDiscoveryList.any {
                it.mac == bleParse.deviceMacByAndroid
            }) return@addDiscovertyBleDeviceListener
            val productId = bleParse.productId
            if (productId == null) return@addDiscovertyBleDeviceListener
            val devicePo = DeviceModelManage.getDeviceModelByPid(productId)
            if (devicePo == null) return@addDiscovertyBleDeviceListener
            // The display name falls back to the literal text "null" when the model has no name;
            // the type label comes from getdeviceTypeName.
            val findDeviceData = DiscoveryDevicePo(
                devicePo.getDeviceModelName() ?: "null",
                getdeviceTypeName(devicePo.deviceTypeCode),
                bleParse.deviceMacByAndroid,
                devicePo.icon ?: "",
                bleParse.deviceNetType,
                bleParse
            )
            rxLifeScope.launch {
                if (dataDiscoveryList.any { it.mac == findDeviceData.mac }) return@launch // heard again before this ran
                dataDiscoveryList.add(findDeviceData)
                updateAllCheckUI()
                // A model whose exts contains the string "1" gets a dual row. Its first entry is a
                // copy of the record with the net type forced to BLE through bleParse.copy, and
                // its second entry is the record as scanned.
                val isWifi = DeviceModelManage.getDeviceModelByPid(findDeviceData.bleParse.productId)?.exts?.contains(
                    1.toString()) == true
                if (isWifi) {
                    addCozyLifeDeviceToList2(
                        DiscoveryDevicePo(
                            findDeviceData.name,
                            findDeviceData.deviceTypeCode,
                            findDeviceData.mac,
                            findDeviceData.icon ?: "",
                            DeviceNetType.BLE, findDeviceData.bleParse.copy(DeviceNetType.BLE)
                        ), findDeviceData
                    )
                } else {
                    addCozyLifeDeviceToList(findDeviceData)
                }
            }
        }

        // Skips the name "TT", names that isThirdDevice rejects, and null scan bytes.
        // isScanThirdDevice is set before the null-device check, so a null device still counts as
        // a third-party find.
        NetApi.addThirdDiscovertyBleDeviceListener(lifecycle) { device, _, bytes: ByteArray? ->
            if (device?.bleName == "TT") {
                return@addThirdDiscovertyBleDeviceListener
            }
            if (!DeviceModelManage.isThirdDevice(device?.bleName)) return@addThirdDiscovertyBleDeviceListener
            if (bytes == null) return@addThirdDiscovertyBleDeviceListener
            isScanThirdDevice = true
            if (device == null) return@addThirdDiscovertyBleDeviceListener
            rxLifeScope.launch {
                // Third-party rows are deduplicated by BLE address.
                if (thridDeviceList.any {
                    it.mac == device.bleAddress
                }) return@launch
                // The shown name prefers the model name and falls back to the BLE name; the raw
                // scan record is stored as a hex string.
                val findDeviceData = ThirdDevicePo(
                    device.bleName ?: "",
                    DeviceModelManage.getDeviceModelByThirdBleName(device.bleName)?.deviceModelName
                        ?: device.bleName,
                    device.bleAddress,
                    Conversion.bytes2StrHex(bytes) //扫描数据包
                )
                thridDeviceList.add(findDeviceData)
                addThirdDeviceToList(findDeviceData)
            }
        }

        // While scanning, the title shows one string and the right icon is visible; otherwise
        // another string is shown and the icon is hidden with INVISIBLE, which keeps its space in
        // the header.
        NetApi.addBleScanStatusListener(lifecycle) {
            viewScope.launch(Dispatchers.Main) {
                if (it) {
                    uiHeadTitle.text = getString(R.string.app_text127)
                    uiHeadRightIv.visibility = View.VISIBLE
                } else {
                    uiHeadTitle.text = getString(R.string.app_text128)
                    uiHeadRightIv.visibility = View.INVISIBLE
                }
            }
        }

        // Clears the rows, the record lists, the selection map and the third-party pick, then
        // restarts the scan.
        uiRefresh.setOnRefreshListener {
            uiCozyLifeList.removeAllViews()
            uiThirdList.removeAllViews()

            isScanCozyLife = false
            isScanCozyLife = false
            uiCozylifeDeviceTitle.visibility = View.GONE
            uiThirdDeviceTitle.visibility = View.GONE
            uiEmptyView.visibility = View.VISIBLE

            dataDiscoveryList.clear()
            selectDeviceTypes.clear()
            thridDeviceList.clear()

            selectNum = 0
            uiThridDeviceSelectCheck = null
            // With everything cleared, this disables the confirm button and unchecks select-all.
            updateAllCheckUI()

            // Any running scan is stopped. After a 2000 ms wait off the main thread, both
            // found-flags are reset, and the scan is restarted and the spinner ended back on the
            // main thread.
            if (uiRefresh.isRefreshing) {
                if (BleHelper.ble.isScanning) {
                    BleHelper.stopScan()
                }
                viewScope.launch(Dispatchers.IO) {
                    delay(2000)
                    isScanCozyLife = false
                    isScanThirdDevice = false
                    withContext(Dispatchers.Main) {
                        BleHelper.startScan()
                        uiRefresh.isRefreshing = false
                    }
                }
            }
        }

        // Restarts scanning: it stops any current scan, then starts a new one 1000 ms later on
        // BgHandler's handler.
        tryCatch {
            BleHelper.stopScan()
            BgHandler.handler.postDelayed({
                BleHelper.startScan()
            }, 1000)
        }

        // Pre-supplied parsers follow the same dual-row decision as the live listener, but without
        // its bound and duplicate checks.
        scanPkgParsers.forEach { bleParse: BleScanPkgParser ->
            val devicePo = DeviceModelManage.getDeviceModelByPid(bleParse.productId)
            if (devicePo == null) return@forEach
            val findDeviceData = DiscoveryDevicePo(
                devicePo.getDeviceModelName(),
                getdeviceTypeName(devicePo.deviceTypeCode),
                bleParse.deviceMacByAndroid,
                devicePo.icon,
                bleParse.deviceNetType,
                bleParse
            )
            dataDiscoveryList.add(findDeviceData)
            val isWifi = DeviceModelManage.getDeviceModelByPid(findDeviceData.bleParse.productId)?.exts?.contains(
                1.toString()) == true
            if (isWifi) {
                addCozyLifeDeviceToList2(
                    DiscoveryDevicePo(
                        findDeviceData.name,
                        findDeviceData.deviceTypeCode ?: "",
                        findDeviceData.mac,
                        findDeviceData.icon ?: "",
                        DeviceNetType.BLE, findDeviceData.bleParse.copy(DeviceNetType.BLE)
                    ), findDeviceData
                )
            } else {
                addCozyLifeDeviceToList(findDeviceData)
            }
        }


        // Only error codes 2 and 6 are handled. Each shows a dialog with back-press disabled whose
        // button finishes the activity; any other code yields null and shows nothing.
        NetApi.addBleScanErrorListener(lifecycle) {
            activity?.runOnUiThread {
                if (errorDialog?.isShowing == true) return@runOnUiThread
                when (it) {
                    2 ->
                        AlertDialog(
                            context,
                            null,
                            getResString(R.string.app_text2013),
                            getResString(R.string.app_text2014),
                            {
                                activity?.finish()
                            })
                    6 ->
                        AlertDialog(
                            context,
                            null,
                            getResString(R.string.app_text2013),
                            getResString(R.string.app_text2015),
                            {
                                activity?.finish()
                            })
                    else -> null
                }?.let {
                    errorDialog = it
                    errorDialog?.setBackPressEnable(false)
                    errorDialog?.showPopupWindow()
                }
            }
        }
    }

    /**
     * Both section titles are shown only after at least one device of each kind has been found;
     * with only one kind, the titles stay hidden.
     */
    var isScanCozyLife = false
    var isScanThirdDevice = false

    internal val dataDiscoveryList = mutableListOf<DiscoveryDevicePo>()
    internal val thridDeviceList = mutableListOf<ThirdDevicePo>()
    //记录选中的设备类型
    private val selectDeviceTypes = mutableMapOf<String, DeviceNetType?>()

    /**
     * Adds a single row. The selection passes treat a child of uiCozyLifeList that is a
     * ConstraintLayout as such a row and read this record from its tag.
     */
    internal fun addCozyLifeDeviceToList(bleParse: DiscoveryDevicePo) {
        isScanCozyLife = true

        if (isScanCozyLife && isScanThirdDevice) {
            uiCozylifeDeviceTitle.visibility = View.VISIBLE
            uiThirdDeviceTitle.visibility = View.VISIBLE
        } else {
            uiCozylifeDeviceTitle.visibility = View.GONE
            uiThirdDeviceTitle.visibility = View.GONE
        }
        uiEmptyView.visibility = View.INVISIBLE

        val bleParseItemView = createView(R.layout.item_discovery_device_list, uiCozyLifeList)
        bleParseItemView.tag = bleParse

        bleParseItemView.findViewById<ImageView>(R.id.discovery_device_list_type).run {
            GlideApp.with(this@BleDeviceSearchFragment).load(getIconByNetType(bleParse.deviceNetType))
                .into(this)
        }

        bleParseItemView.findViewById<ImageView>(R.id.discovery_device_list_icon).run {
            GlideApp.with(this@BleDeviceSearchFragment).load(bleParse.icon).into(this)
        }
        bleParseItemView.findViewById<TextView>(R.id.discovery_device_list_name).text = bleParse.name

        bleParseItemView.findViewById<TextView>(R.id.discovery_device_type_name).text = bleParse.deviceTypeCode

        val switchView =
            bleParseItemView.findViewById<ImageView>(R.id.discovery_device_list_switch)

        // A tap clears any third-party pick, then flips this record's isSelect and moves selectNum
        // by one in the same direction.
        bleParseItemView.setOnClickListener {

            setUnSelectBg(uiThridDeviceSelectCheck)
            uiThridDeviceSelectCheck = null

            bleParse.isSelect = !bleParse.isSelect
            if (bleParse.isSelect) {
                selectNum++
                setSelectBg(switchView)
            } else {
                selectNum--
                setUnSelectBg(switchView)
            }

            updateAllCheckUI()
        }

        uiCozyLifeList.addView(bleParseItemView)

        updateAllCheckUI()
    }
    //添加设备到展示列表时 需要判断 如果该设备蓝牙配网成功后支持连接wifi 需要显示两个一样的条目 一个选择走蓝牙配网 一个选择走wifi+ble配网
    internal fun addCozyLifeDeviceToList2(blePo: DiscoveryDevicePo, wifiPo: DiscoveryDevicePo) {
        // Builds a row pair for one device. The selection passes treat a LinearLayout child as
        // such a pair, with the BLE entry at index 0 and the Wi-Fi entry at index 1.
        isScanCozyLife = true

        if (isScanCozyLife && isScanThirdDevice) {
            uiCozylifeDeviceTitle.visibility = View.VISIBLE
            uiThirdDeviceTitle.visibility = View.VISIBLE
        } else {
            uiCozylifeDeviceTitle.visibility = View.GONE
            uiThirdDeviceTitle.visibility = View.GONE
        }
        uiEmptyView.visibility = View.INVISIBLE


        val layoutId = R.layout.item_discovery_device_list2
        val bleParseItemView = createView(layoutId, uiCozyLifeList) as ViewGroup
        // Both checkbox references are captured by both click listeners, so each entry can clear
        // the other's icon.
        var bleCheckBox: ImageView? = null
        var wifiCheckBox: ImageView? = null
        //蓝牙配网布局
        bleParseItemView.getChildAt(0).apply {
            tag = blePo

            findViewById<ImageView>(R.id.discovery_device_list_type).run {
                GlideApp.with(this@BleDeviceSearchFragment).load(getIconByNetType(blePo.deviceNetType))
                    .into(this)
            }
            findViewById<ImageView>(R.id.discovery_device_list_icon).run {
                GlideApp.with(this@BleDeviceSearchFragment).load(blePo.icon).into(this)
            }
            findViewById<TextView>(R.id.discovery_device_list_name).text = blePo.name

            findViewById<TextView>(R.id.discovery_device_type_name).text = blePo.deviceTypeCode

            bleCheckBox =
                findViewById<ImageView>(R.id.discovery_device_list_switch)

            setOnClickListener {

                setUnSelectBg(uiThridDeviceSelectCheck)
                uiThridDeviceSelectCheck = null

                blePo.isSelect = !blePo.isSelect
                wifiPo.isSelect = false
                // Choosing one entry always clears the other's isSelect. selectNum rises only when
                // the MAC is not yet in the map. Example: tap Wi-Fi, count goes 0→1 and the map
                // holds WIFI_BLE; tap BLE, the count stays 1 and the map holds BLE; tap BLE again,
                // the count drops to 0 and the key is removed.
                if (blePo.isSelect) {
                    setSelectBg(bleCheckBox)
                    setUnSelectBg(wifiCheckBox)
                    if (selectDeviceTypes[blePo.mac] == null) {
                        selectNum++
                    }
                    selectDeviceTypes[blePo.mac] = DeviceNetType.BLE
                } else {
                    setUnSelectBg(bleCheckBox)
                    if (selectDeviceTypes[blePo.mac] != null) {
                        selectNum--
                    }
                    selectDeviceTypes.remove(blePo.mac)
                }

                updateAllCheckUI()
            }
        }
        //wifi配网布局
        bleParseItemView.getChildAt(1).apply {
            tag = wifiPo
            findViewById<ImageView>(R.id.discovery_device_list_type).run {
                GlideApp.with(this@BleDeviceSearchFragment).load(getIconByNetType(wifiPo.deviceNetType)).into(this)
            }
            findViewById<ImageView>(R.id.discovery_device_list_icon).run {
                GlideApp.with(this@BleDeviceSearchFragment).load(wifiPo.icon).into(this)
            }
            findViewById<TextView>(R.id.discovery_device_list_name).text = wifiPo.name

            findViewById<TextView>(R.id.discovery_device_type_name).text = wifiPo.deviceTypeCode

            wifiCheckBox =
                findViewById<ImageView>(R.id.discovery_device_list_switch)

            setOnClickListener {

                setUnSelectBg(uiThridDeviceSelectCheck)
                uiThridDeviceSelectCheck = null

                // Mirrors the BLE entry's handler under the same MAC key, so switching between the
                // two entries never double-counts.
                wifiPo.isSelect = !wifiPo.isSelect
                blePo.isSelect = false
                if (wifiPo.isSelect) {
                    setSelectBg(wifiCheckBox)
                    setUnSelectBg(bleCheckBox)
                    if (selectDeviceTypes[blePo.mac] == null) {
                        selectNum++
                    }
                    selectDeviceTypes[blePo.mac] = DeviceNetType.WIFI_BLE
                } else {
                    setUnSelectBg(wifiCheckBox)
                    if (selectDeviceTypes[blePo.mac] != null) {
                        selectNum--
                    }
                    selectDeviceTypes.remove(blePo.mac)
                }
                updateAllCheckUI()
            }
        }

        // The BLE entry is hidden, so only the Wi-Fi entry is visible. Its record and click
        // handler remain, and the selection passes still read its tag.
        bleParseItemView.getChildAt(0).visibility= View.GONE
        uiCozyLifeList.addView(bleParseItemView)
        updateAllCheckUI()
    }

    /**
     * The checkbox of the single chosen third-party row, or null if none is chosen. Its tag
     * carries the ThirdDevicePo that onClickConfirm reads.
     */
    private var uiThridDeviceSelectCheck: ImageView? = null
    internal fun addThirdDeviceToList(thirdDevice: ThirdDevicePo) {
        isScanThirdDevice = true
        if (isScanCozyLife && isScanThirdDevice) {
            uiCozylifeDeviceTitle.visibility = View.VISIBLE
            uiThirdDeviceTitle.visibility = View.VISIBLE
        } else {
            uiCozylifeDeviceTitle.visibility = View.GONE
            uiThirdDeviceTitle.visibility = View.GONE
        }
        uiEmptyView.visibility = View.INVISIBLE

        val view =
            layoutInflater.inflate(R.layout.item_discovery_third_device_list, uiThirdList, false)
        view.findViewById<ImageView>(R.id.discovery_device_list_type).run {
            GlideApp.with(this@BleDeviceSearchFragment).load(getIconByNetType(DeviceNetType.BLE))
                .into(this)
        }

        view.findViewById<ImageView>(R.id.discovery_device_list_icon).run {
            GlideApp.with(this@BleDeviceSearchFragment)
                .load(DeviceModelManage.getDeviceModelByBleName(thirdDevice.bleName)?.icon).into(this)
        }

        view.findViewById<TextView>(R.id.discovery_device_list_name).text = thirdDevice.name

        // The record is tagged on the checkbox rather than on the row, because only the checkbox
        // reference is kept in uiThridDeviceSelectCheck.
        var switchView = view.findViewById<ImageView>(R.id.discovery_device_list_switch).apply {
            tag = thirdDevice
        }

        // Deselects every device in the first list. If a third-party pick already exists, even on
        // another row, it is cleared rather than moved, so tapping row B while row A is picked
        // leaves both unpicked.
        view.setOnClickListener {
            updateAllCozyLifeDeviceStatus(false)
            if (uiThridDeviceSelectCheck == null) {
                uiThridDeviceSelectCheck = switchView
                setSelectBg(switchView)
            } else {
                setUnSelectBg(uiThridDeviceSelectCheck)
                uiThridDeviceSelectCheck = null
            }

            updateAllCheckUI()
        }

        uiThirdList.addView(view)
    }

    private fun setUnSelectBg(view: ImageView?) {
        view?.setImageResource(R.mipmap.app_check_flag25_unselected)
    }

    private fun setSelectBg(view: ImageView?) {
        view?.setImageResource(R.mipmap.app_check_flag25_blue_selected)
    }

    /**
     * Sets selectNum to the list size or to 0 directly, then updates every row's icons and records
     * to match.
     */
    private fun updateAllCozyLifeDeviceStatus(isSelect: Boolean) {
        selectNum = if (isSelect)dataDiscoveryList.size else 0
        val numChild = uiCozyLifeList.childCount
        if (numChild <= 0) {
            return
        }
        uiCozyLifeList.children.forEach { view ->
            val child = view as ViewGroup
            if (child is ConstraintLayout) {
                if (isSelect) {
                    setSelectBg(child.findViewById(R.id.discovery_device_list_switch))
                } else {
                    setUnSelectBg(child.findViewById(R.id.discovery_device_list_switch))
                }
                (child.tag as DiscoveryDevicePo).isSelect = isSelect
            } else if (child is LinearLayout) {
                //1.LinearLayout中包含了两个布局 放在第一个位置的是ble 第二个位置的是wifi
                //2.被选中的才在selectDeviceTypes中携带了典型值
                val blePo=child.getChildAt(0).tag as DiscoveryDevicePo
                // Both entries of a pair are built from the same MAC, so keying by wifiPo.mac hits
                // the same entry that the click handlers write with blePo.mac.
                val wifiPo=child.getChildAt(1).tag as DiscoveryDevicePo
                val deviceTypeCode=selectDeviceTypes[blePo.mac]
                // When selecting, a pair with no choice or with Wi-Fi chosen ends on Wi-Fi, and a
                // pair already on BLE keeps BLE.
                if (isSelect) {
                    //未选中情况下 点击全选时【都】设置为选中第二个位置的wifi
                    if (deviceTypeCode==null||deviceTypeCode==DeviceNetType.WIFI_BLE){
                        selectDeviceTypes[wifiPo.mac] = DeviceNetType.WIFI_BLE
                        wifiPo.isSelect=true
                        blePo.isSelect=false
                        setSelectBg(child.getChildAt(1).findViewById(R.id.discovery_device_list_switch))
                    }else{
                        //在ble配网选中的情况 点击全选时设置选中该项bel配网
                        selectDeviceTypes[wifiPo.mac] = DeviceNetType.BLE
                        wifiPo.isSelect=false
                        blePo.isSelect=true
                        setSelectBg(child.getChildAt(0).findViewById(R.id.discovery_device_list_switch))

                    }
                }else{
                    //点击取消时两个条目都取消选中
                    selectDeviceTypes[wifiPo.mac] = null
                    wifiPo.isSelect = false
                    blePo.isSelect=false
                    setUnSelectBg(child.getChildAt(0).findViewById(R.id.discovery_device_list_switch))
                    setUnSelectBg(child.getChildAt(1).findViewById(R.id.discovery_device_list_switch))
                }
            }
        }
    }

    /**
     * Confirm is enabled when any row in the first list is counted or a third-party pick exists.
     * Select-all is checked only when the list is non-empty and every record is counted; for
     * example, with 3 records it is checked at 3 selected and unchecked at 2.
     */
    internal fun updateAllCheckUI() {
        if (selectNum <= 0 && uiThridDeviceSelectCheck == null) {
            uiConfirm.setSelectStatus(false, false)
        } else {
            uiConfirm.setSelectStatus(true, true)
        }

        if (dataDiscoveryList.size != 0 && selectNum == dataDiscoveryList.size) {
            isAllSelect = true
            setSelectBg(uiAllSelect)
        } else {
            isAllSelect = false
            setUnSelectBg(uiAllSelect)
        }
        if (selectNum == 0) {
            isAllSelect = false
        }
    }

    /**
     * Returns one parser per selected device, in row order. For a pair, the Wi-Fi entry's parser
     * is taken when that entry is selected; otherwise the BLE entry's parser is taken when that
     * one is selected.
     */
    private fun getCozyLifeSelectParser(): List<BleScanPkgParser> {
        val parsers = mutableListOf<BleScanPkgParser>()
        val numChild = uiCozyLifeList.childCount
        if (numChild <= 0) {
            return parsers
        }
        uiCozyLifeList.children.forEach { view ->
            val child = view as ViewGroup
            if (child is ConstraintLayout) {
                val po = child.tag as DiscoveryDevicePo
                if (po.isSelect) {
                    parsers.add(po.bleParse)
                }
            } else if (child is LinearLayout) {
                val blePo=child.getChildAt(0).tag as DiscoveryDevicePo
                val wifiPo=child.getChildAt(1).tag as DiscoveryDevicePo
                //优先选中第二个（wifi配网）
                if (wifiPo.isSelect){
                    parsers.add(wifiPo.bleParse)
                }else if (blePo.isSelect){
                    parsers.add(blePo.bleParse)
                }

            }
        }
        return parsers
    }
    /**
     * Single rows are handled as above. For a pair, the BLE-copy parser is taken only when the
     * Wi-Fi entry is selected, so a pair with its BLE entry selected adds nothing here.
     */
    private fun getCozyLifeSelectParserForBLE(): List<BleScanPkgParser> {
        val parsers = mutableListOf<BleScanPkgParser>()
        val numChild = uiCozyLifeList.childCount
        if (numChild <= 0) {
            return parsers
        }
        uiCozyLifeList.children.forEach { view ->
            val child = view as ViewGroup
            if (child is ConstraintLayout) {
                val po = child.tag as DiscoveryDevicePo
                if (po.isSelect) {
                    parsers.add(po.bleParse)
                }
            } else if (child is LinearLayout) {
                val blePo=child.getChildAt(0).tag as DiscoveryDevicePo
                val wifiPo=child.getChildAt(1).tag as DiscoveryDevicePo
                //选中wifi配网时 取同一设备蓝牙条目的解析器
                if (wifiPo.isSelect){
                    parsers.add(blePo.bleParse)
                }

            }
        }
        return parsers
    }

    @PreventQuickOnClick(R.id.discovery_device_confirm)
    fun onClickConfirm() {
        // Nothing happens when no first-list record exists and no third-party pick exists.
        if (dataDiscoveryList.isEmpty() && uiThridDeviceSelectCheck == null) {
            return
        }
        val selectParser = getCozyLifeSelectParser()
        val selectParserForBLE = getCozyLifeSelectParserForBLE()
        // When any selected parser is WIFI_BLE, a Wi-Fi credential dialog is shown. Its right
        // button continues with the Wi-Fi list when credentials are returned, its BLE button
        // continues with the BLE-only list or the third-party pick, and its left button does
        // nothing.
        if (selectParser.any { it.deviceNetType == DeviceNetType.WIFI_BLE }) {
            InputWifiPwdDialog(this, leftClick = {
            }, rightClick = {
                if (it != null) {
                    nextCozyLife(selectParser, it)
                }
            }, ClickBleBtn = {
                var checkBox = uiThridDeviceSelectCheck
                if (checkBox == null) {
                    nextCozyLife(selectParserForBLE, null)
                } else {
                    var po = checkBox.tag as ThirdDevicePo
                    nextThird(po)
                }
            }).showPopupWindow()
        } else {
            // A third-party pick takes precedence; otherwise the selected first-list parsers go on
            // without Wi-Fi info.
            var checkBox = uiThridDeviceSelectCheck
            if (checkBox == null) {
                nextCozyLife(selectParser, null)
            } else {
                var po = checkBox.tag as ThirdDevicePo
                nextThird(po)
            }
        }
    }

    private fun nextCozyLife(parsers: List<BleScanPkgParser>, wifiInfo: WifiInfo?) {
        // Stops scanning before leaving, so no further callbacks alter the lists while the next
        // page runs.
        BleHelper.ble.stopScan()
        skipToFragment(
            BleConfigNet2Fragment(parsers, wifiInfo), MainActivity::class.java
        )
    }

    private fun nextThird(po: ThirdDevicePo) {
            // Opens the URL of the first mpass entry for the matched model and then returns to
            // MainActivity. Nothing happens if the model, its mpass list, or the list's first
            // entry is missing.
            DeviceModelManage.getDeviceModelByThirdBleName(po.bleName)?.let { model ->
                model.mpass?.let { mpass ->
                    if (mpass.size > 0) {
                        val bleThirdMpaas = BleThirdMpaas(po.toBleThirdDevice(model))
                        bleThirdMpaas.open(mpass[0].mpassUrl)
                        finishToActivity(MainActivity::class.java, true)
                    }
                }
            }
    }

    fun getdeviceTypeName(deviceTypeCode: String):String {
        // Throws if getDeviceModels returns null.
        deviceModelV2Pos = DeviceModelManage.getDeviceModels()!!
        // Scans all models, and the last match wins. tempname is a field, so when nothing matches,
        // the value from an earlier call is returned.
        for (i in 0..deviceModelV2Pos.size - 1) {
            if (deviceModelV2Pos[i].deviceTypeCode == deviceTypeCode) {
                tempname=deviceModelV2Pos[i].deviceTypeName
            }
        }
        return tempname
    }
    lateinit var deviceModelV2Pos:List<DeviceModelV2Po>
    var tempname:String = ""

    fun BBB() {

    }

}
