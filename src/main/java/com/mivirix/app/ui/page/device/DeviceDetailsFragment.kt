/*
 * Shows one device's details screen and lets the user rename it, switch its panel theme, pin a
 * home-screen shortcut, share it through a QR code, toggle control mode, reach third-party
 * integration pages and delete it. The device arrives through the constructor, or is looked up
 * again by the id saved in onSaveInstanceState after the fragment is recreated. onViewCreated sets
 * up the views and starts the server fetch. That fetch fills the device, then builds the theme
 * list through initDeviceList and getListSortDatas. onResume rechecks firmware on every return to
 * the screen, and each click handler reads the shared device field, so the device must be set
 * before the view is created.
 */
package com.mivirix.app.ui.page.device

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.oupespower.app.R
import com.alipay.mobile.nebula.provider.H5AppProvider
import com.alipay.mobile.nebula.util.H5Utils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.adapter.HorizontalScrollAdapter
import com.mivirix.app.lib.adapter.ItemBean
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.repository.closeControlDeviceModel
import com.mivirix.app.lib.repository.getControlDeviceId
import com.mivirix.app.lib.repository.openControlDeviceModel
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.isNetGateway
import com.mivirix.app.lib.utils.isNetType
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.isZigBeeOfflineSubDevice
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToMain
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.verifyDeviceName
import com.mivirix.app.lib.utils.shortcut.MyReceiver
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.app.ui.page.alert.ShareItDialog
import com.mivirix.app.ui.page.group.AddGroupFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleLoginFragment
import com.mivirix.common.utils.getResDrawable
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.convert.BeanConvert
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.ZigBeeDevice
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.viewpagerindicator.CirclePageIndicator
import java.util.Locale
import kotlin.math.max

/**
 * The no-arg constructor is what the framework calls on recreation; in that case device stays null
 * until onViewCreated restores it from the saved id.
 */
@LayoutId(R.layout.fragment_device_details)
class DeviceDetailsFragment() : BaseVmFragment(),
    HorizontalScrollAdapter.OnItemClickListener, Parcelable {

    /**
     * Sets device before the view exists, so onViewCreated can configure itself from it.
     */
    constructor(devices: Device) : this() {
        device = devices
    }

    /**
     * Restores only the update flag written by writeToParcel; device is not part of the parcel.
     */
    constructor(parcel: Parcel) : this() {
        compareVersions = parcel.readByte() != 0.toByte()
    }

    @BindView(R.id.tv_device_name)
    lateinit var tvDeviceName: TextView

    @BindView(R.id.control_status)
    lateinit var uiControlStatus: TextView

    @BindView(R.id.tv_applet_version)
    lateinit var tvAppletPanel: TextView

    @BindView(R.id.ll_third_party)
    lateinit var uillThirdParty: LinearLayout

    @BindView(R.id.horizontalScrollView)
    lateinit var horizontalScrollView: ViewPager

    @BindView(R.id.circleIndicator)
    lateinit var circleIndicator: CirclePageIndicator

    @BindView(R.id.tv_version)
    lateinit var uiVersion: TextView

    /**
     * Found with findViewById in onViewCreated rather than BindView; while it is null,
     * initDeviceList skips the adapter setup.
     */
    private var rvMiniProgramTheme: RecyclerView? = null

    /**
     * Replaced by a new adapter each time initDeviceList runs, including after a theme switch.
     */
    var listAdapter: MiniProgramTheme? = null

    /**当前设备的设备模型*/
    var devicemodel: DeviceModelV2Po.DeviceModel? = null

    /**是否有新版本*/
    var compareVersions: Boolean = false

    /**
     * Opens a new details page for the same device; the device must be non-null when this runs.
     */
    private val onClickEditListener: () -> Unit = {
        SkipUtils.skip(DeviceDetailsFragment(device!!))
    }

    /**
     * Shared by every handler below, most of which dereference it with !!, so it must be set by
     * the constructor or by the restore in onViewCreated.
     */
    var device: Device? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved; onViewCreated reads this key and looks the device up again in
        // DeviceManage.
        outState.putString("deviceId", device?.deviceId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHeadCommonTvHeadEvent(getString(R.string.app_text1005), null)
        // An id saved from a null device, or an id DeviceManage no longer knows, leaves device
        // unchanged.
        if (savedInstanceState != null) { //防止意外被kill
            val deviceId = savedInstanceState.getString("deviceId")
            DeviceManage.findDeviceById(deviceId)?.let {
                device = it
            }
        }
        rvMiniProgramTheme = view.findViewById(R.id.rv_mini_program_theme)
        initThirdParty()
        // Third-party entries are hidden for BLE devices, and for ZigBee devices whose parent is
        // not net-type; gateways also lose the group and share rows. With no device, the hosting
        // activity is finished.
        device?.let {
            if (it.deviceNetType == DeviceNetType.BLE) {
                uillThirdParty.visibility = View.GONE
            } else {
                uillThirdParty.visibility = View.VISIBLE
            }
            if (it is ZigBeeDevice) {
                val parentDevice = it.parentDevice
                parentDevice?.let { parent ->
                    if (!parent.isNetType()) {
                        uillThirdParty.visibility = View.GONE
                    }
                }
            }
            if (it.isNetGateway()) {
                view.findViewById<View>(R.id.cl_create_group).visibility = View.GONE
                view.findViewById<View>(R.id.cl_shared_equipment).visibility = View.GONE
            }
        } ?: activity?.finish()
        // Server data is copied into the local device first, so later handlers see current fields.
        // The applet version shown comes from the H5 provider's app info for the returned
        // mpassUrl.
        rxLifeScope.launch {
            repository.getDviceInfo(device!!.deviceId.toString()).await().let {
                BeanConvert().assign(device, it) //填充信息
                tvDeviceName.text = it.deviceName
                tvAppletPanel.text = "(${getString(R.string.app_text1004)}${
                    (H5Utils.getProvider(H5AppProvider::class.java.name) as H5AppProvider).getAppInfo(
                        it.mpassUrl
                    ).version
                })"
                // Uses the server's mpassUrl so the matching theme is marked as selected.
                initDeviceList(it.mpassUrl)
            }
        }

        // A stored control id whose device is gone from DeviceManage is cleared. The "enabled"
        // label is shown only when the stored device is this one.
        repository.getControlDeviceId()?.let {
            DeviceManage.findDeviceById(it)?.let { dev ->
                if (device?.deviceId == dev.deviceId) uiControlStatus.text =
                    getResString(R.string.app_text595) //已经开启
            } ?: repository.closeControlDeviceModel()
        }
    }

    override fun onResume() {
        super.onResume()
        (device as? SingleBleDevice)?.let {
            // Only BLE-connected single devices get the info query, sent as a packet through the
            // shared BLE sender if one exists.
            if (it.deviceNetType == DeviceNetType.BLE) {
                //查询设备信息
                val bytes = it.reqCmdToBlePkg(it.getBleToDeviceSearchDeviceInfoCmd0())
                NetApi.getBleSender()?.sendMessage(BleLockMessage(bytes, it.bleDevice, 0))
            }
        }
        // Runs on every resume, so the update hint reflects the latest server firmware after
        // returning from other pages.
        rxLifeScope.launch {
            val firInfo =
                repository.getFirmwareVerInfo(device!!.produceId!!).await()
            // Example: device "1.2.3" gives 10203 and server "1.3.0" gives 10300; the difference
            // is below zero, so the hint shows. When both versions are malformed, each gives -1,
            // the difference is 0 and the hint stays hidden.
            compareVersions = getFwVerCode(device!!.firmwareVersion) -
                    getFwVerCode(firInfo.firmwareVersion) < 0
            if (compareVersions) {
                uiVersion.visibility = View.VISIBLE
            } else {
                uiVersion.visibility = View.GONE
            }
        }
    }


    /**
     * Pages of four items each feed the ViewPager, with the indicator bound to it. Clicks come
     * back through onItemClick with each item's code.
     */
    fun initThirdParty() {
        // 创建ViewPager的数据源
        val data = initData(4)
        val adapter = context?.let { HorizontalScrollAdapter(it, data) }
        horizontalScrollView.adapter = adapter
        circleIndicator.setViewPager(horizontalScrollView)
        // 设置条目点击监听器
        adapter?.setItemClickListener(this)
    }

    /**
     * Offline ZigBee sub-devices cannot be renamed; a toast explains and the dialog is not opened.
     */
    @PreventQuickOnClick(R.id.cl_device_name)
    fun onClickName() {
        device?.let {
            if (it is ZigBeeDevice && it.isZigBeeOfflineSubDevice) {
                ToastUtils.show(getString(R.string.app_text2127))
                return
            }
        }
        EditDialog(
            this,
            null,
            null,
            getString(R.string.user_info_fragment_text9),
            null,
            {
                // verifyDeviceName returns an error message or null. Only on null is the new name
                // sent to the server, and only after that call returns are the local device and
                // label updated. The loading dialog wraps the request.
                verifyDeviceName(it)?.let { r ->
                    ToastUtils.show(r)
                } ?: rxLifeScope.launch(
                    {
                        repository.fixDeviceName(device!!.deviceId!!, it)
                        device!!.deviceName = it
                        tvDeviceName.text = it
                    },
                    null,
                    {
                        showLoadingDialog()
                    },
                    {
                        hideLoadingDialog()
                    }
                )
            },
            null,
            device!!.deviceName
        ).showPopupWindow()
    }

    /**
     * 使用帮助
     */
    @PreventQuickOnClick(R.id.cl_problem)
    fun onClickProblem() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    /**
     * 绑定设备组合
     */
    @PreventQuickOnClick(R.id.cl_create_group)
    fun onClickCreateGroup() {
        SkipUtils.skip(AddGroupFragment(device!!.produceId.toString()))
    }

    /**
     * 创建快捷直达
     */
    @PreventQuickOnClick(R.id.cl_shortcut)
    fun onClickShortcut() {
        // The second callback does the work. Android 8.0 and later pin through
        // ShortcutManagerCompat; older systems use the legacy install broadcast in addShortcut.
        ComfirmDialog(
            context,
            getString(R.string.dialog_btn_cancel),
            getString(R.string.app_text1036),
            getString(R.string.app_text1010),
            getString(R.string.app_text1037),
            {},
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//当系统为 android8.0以上
                    rxLifeScope.launch {
                        context?.let {
                            addShortCutCompact(
                                it,
                                BitmapFactory.decodeResource(resources, R.drawable.app_logo_push)
                            )
                        }
                    }
                } else {//小于 android8.0
                    addShortcut(activity, device?.deviceName)
                }
            }
        ).showPopupWindow()
    }

    /**
     * Does nothing when the launcher cannot pin shortcuts. Otherwise it centers the icon on a
     * square canvas and requests a pin whose intent reopens StartUpActivity for this device.
     */
    fun addShortCutCompact(context: Context, returnBitMap: Bitmap) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            var bitmap: Bitmap
            var w_start: Float = 0.0F
            var h_start: Float = 0.0F
            val returnHeight = returnBitMap.height
            val returnWidth = returnBitMap.width
            // Example: a 100 wide by 60 high icon gives a 100x100 canvas with h_start = 20, so 20
            // pixels of empty space sit above and below.
            val bitmapWidth = max(returnWidth, returnHeight)
            bitmap =
                Bitmap.createBitmap(bitmapWidth, bitmapWidth, returnBitMap.config)
            if (returnWidth < returnHeight) {
                w_start = ((returnHeight - returnWidth) / 2.toDouble()).toFloat()
            } else {
                h_start = ((returnWidth - returnHeight) / 2.toDouble()).toFloat()
            }
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(
                returnBitMap,
                w_start,
                h_start,
                null
            )
            // StartUpActivity reads the "deviceID" and "key_v1" extras; FLAG_ACTIVITY_CLEAR_TOP
            // clears activities above an existing instance.
            val intent = Intent(context, StartUpActivity::class.java)
            intent.putExtra("deviceID", device?.deviceId)
            intent.putExtra("key_v1", "shortCutCompact")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.action = Intent.ACTION_VIEW
            var pendingIntent: PendingIntent? = null
            // FLAG_IMMUTABLE exists only from API 23, so older systems create the broadcast
            // without it. Either way MyReceiver is notified once when the pin succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, MyReceiver::class.java),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, MyReceiver::class.java),
                    PendingIntent.FLAG_ONE_SHOT
                )
            }
            // The device id is the shortcut id, so pinning the same device again reuses that id.
            // Both the id and the name must be non-null.
            val info: ShortcutInfoCompat = ShortcutInfoCompat.Builder(context, device?.deviceId!!)
                .setIcon(IconCompat.createWithBitmap(bitmap))
                .setShortLabel(device?.deviceName!!)
                .setIntent(intent)
                .build()
            ShortcutManagerCompat.requestPinShortcut(
                context,
                info,
                pendingIntent.intentSender
            ) // 弹窗显示小组建快捷方式
        }
    }


    /**
     * 生成Share it二维码
     */
    @PreventQuickOnClick(R.id.cl_share_it)
    fun onClickShareIt() {
        // Current seconds since the epoch, reduced by a fixed constant, fill the day field of the
        // payload.
        val day = (System.currentTimeMillis() / 1000 - 999999999)
        //?param=type,deviceID/boxID,deviceKey/boxKey,day,productId
        val value = HttpConfig.DOHOME_QRCODE_ROOT +
                "?param=" +
                "0" + "," +
                device!!.deviceId + "," +
                device!!.deviceKey + "," +
                day + "," +
                device!!.produceId
        // The payload fields are comma-separated in the order type, id, key, day, produceId. The
        // code is rendered at 300x300 pixels.
        createQRCode(value, 300, 300, device!!.network.toString())

    }

    /**
     * Unbinds on the server first; see deleteDevice.
     */
    @PreventQuickOnClick(R.id.cl_dev_delete)
    fun onClickDevDelete() {
        //单纯的删除设备
        this.deleteDevice(device!!)
    }

    @PreventQuickOnClick(R.id.cl_control_device)
    fun onClickControlCon() {
        // The first callback clears the label and turns control mode off. The second marks this
        // device as the controlled one and stores its id, which onViewCreated later compares
        // against.
        ComfirmDialog(
            context,
            null,
            null,
            getString(R.string.app_text2125),
            null,
            {
                uiControlStatus.text = ""
                //关闭控制设备
                repository.closeControlDeviceModel()
            },
            {
                device?.let {
                    uiControlStatus.text = getResString(R.string.app_text595)

                    repository.openControlDeviceModel(it.deviceId!!)
                }
            }
        ).showPopupWindow()
    }

    /**
     * 设备详情
     */
    @PreventQuickOnClick(R.id.cl_id_2)
    fun onClickCopyDetails() {
        SkipUtils.skip(DeviceInformationFragment(device!!))
    }

    /**
     * Local state changes only after the server unbind succeeds. A failure shows the error toast
     * and leaves the device in place. The loading dialog wraps the whole call.
     */
    fun deleteDevice(device: Device) {
        rxLifeScope.launch({
            //请求服务器
            getMainVM().repository.toUnbindDevice(
                device.deviceId!!,
                device.deviceKey!!
            ).await()
            ToastUtils.show(getString(R.string.device_list_fragment_text1))
            // An owned device runs its own unbind; a shared device is just removed from
            // DeviceManage. Either way the app returns to the main page.
            if (!device.isShareDevice) {
                device.unbind()
            } else {
                DeviceManage.rmDevice(device) //移除设备
            }

            skipToMain()
        },
            {
                ToastUtils.show(getString(R.string.device_list_fragment_text2))
            },
            {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
    }

    /**
     * Can be called again after a theme switch. Each call installs a fresh horizontal adapter
     * whose url marks the selected theme, then reloads the sorted theme items from the device
     * model.
     */
    private fun initDeviceList(mpassUrl: String?) {
        rvMiniProgramTheme?.let {
            it.layoutManager = LinearLayoutManager(it.context, RecyclerView.HORIZONTAL, false)
            listAdapter = MiniProgramTheme(mpassUrl)
            it.adapter = listAdapter
        }
        // A null model or one without mpass items gives an empty list.
        DeviceModelManage.getDeviceModelByPid(device!!.produceId.toString()).let {
            devicemodel = it
            listAdapter?.setNewInstance(getListSortDatas(it?.mpass).toMutableList())
        }
    }


    /**
     * Groups items by the uppercased first character of mpassUrl, then concatenates the groups in
     * key order; items keep their input order inside a group. Example: urls "b1", "a2", "B3" give
     * keys B and A, and the result is a2, b1, B3. A null list gives an empty result, and each
     * mpassUrl must have at least one character.
     */
    private fun getListSortDatas(datas: List<DeviceModelV2Po.MpassItem>?): List<DeviceModelV2Po.MpassItem> {
        val dataMap: MutableMap<String, MutableList<DeviceModelV2Po.MpassItem>> = LinkedHashMap()
        datas?.forEach {
            it.mpassUrl.substring(0, 1).uppercase(Locale.getDefault()).let { oneWord ->
                if (dataMap[oneWord] == null) {
                    dataMap[oneWord] = ArrayList()
                }
                dataMap[oneWord]?.add(it)
            }
        }
        // Plain string sort of the group keys, not locale-aware ordering.
        val sortStatus = dataMap.keys.toMutableList().sorted()
        val listData = ArrayList<DeviceModelV2Po.MpassItem>()
        val iterator: Iterator<String> = sortStatus.iterator()
        while (iterator.hasNext()) {
            val dataList = dataMap[iterator.next()]
            listData.addAll(dataList!!)
        }
        return listData
    }

    /**
     * 生成二维码并显示分享弹窗
     */
    private fun createQRCode(content: String, QR_WIDTH: Int, QR_HEIGHT: Int, type: String) {
        // Renders content as a UTF-8 QR code of the given size, then opens the share dialog with
        // the bitmap and the device. On an encoding error only the stack trace is printed and no
        // dialog appears.
        try {
            val hst: MutableMap<EncodeHintType, Any> = HashMap()
            hst[EncodeHintType.CHARACTER_SET] = "UTF-8"

            // 生成二维矩阵,编码时指定大小
            val matrix: BitMatrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                QR_WIDTH,
                QR_HEIGHT,
                hst
            )
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            val pixels = IntArray(QR_WIDTH * QR_HEIGHT)
            // Row-major packing: pixel (x, y) goes to index y * width + x, so (5, 2) at width 300
            // lands at 605. Set modules become opaque black (-0x1000000) and the rest opaque white
            // (-0x1).
            for (y in 0 until QR_HEIGHT) {
                for (x in 0 until QR_WIDTH) {
                    if (matrix[x, y]) {
                        pixels[y * QR_WIDTH + x] = -0x1000000
                    } else {
                        pixels[y * QR_WIDTH + x] = -0x1
                    }
                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            val bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888)
            // Stride equals width, so rows are read back-to-back from the array.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT)

            ShareItDialog(context, bitmap, device!!).showPopupWindow()
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    private fun addLogin(bmQr: Bitmap?, bmLogin: Bitmap?): Bitmap? {
        if (bmQr == null) return null
        if (bmLogin == null) return bmQr
        val qrHeight = bmQr.height
        val qrWidth = bmQr.width
        val loginH = bmLogin.height
        val loginW = bmLogin.width
        val bmLoginScale = 1.0f * qrWidth / 5 / loginW
        val bmResult = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888)
        try {
            val cv = Canvas(bmResult)
            cv.drawBitmap(bmQr, 0f, 0f, null)
            cv.scale(
                bmLoginScale,
                bmLoginScale,
                (qrWidth / 2).toFloat(),
                (qrHeight / 2).toFloat()
            )
            cv.drawBitmap(
                bmLogin,
                ((qrWidth - loginW) / 2).toFloat(),
                ((qrHeight - loginH) / 2).toFloat(),
                null
            )
            cv.save()
            cv.restore()
            return bmResult
        } catch (e: java.lang.Exception) {
            e.stackTrace
        }
        return null
    }

    /**
     * Turns a three-part "a.b.c" version into a*10000 + b*100 + c, so "2.10.5" gives 21005. A null
     * input or a part count other than three gives -1, and a non-numeric part throws
     * NumberFormatException.
     */
    private fun getFwVerCode(devFwVer: String?): Int {
        if (devFwVer == null) return -1
        val sp = devFwVer.split(".")
        if (sp.size != 3) return -1
        val first = Integer.valueOf(sp[0]) * 10000
        val mid = Integer.valueOf(sp[1]) * 100
        return first + mid + Integer.valueOf(sp[2])
    }

    /**
     * Legacy path for systems before Android 8.0. It broadcasts the launcher install action with
     * the title, the icon resource and the launch intent, and needs a non-null activity.
     */
    fun addShortcut(cx: Activity?, name: String?) {
        val shortcutIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
        // Asks the launcher not to create a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false)
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)// 快捷方式的标题
        val iconSR =
            Intent.ShortcutIconResource.fromContext(context, R.drawable.app_logo_push)// 快捷方式的图标
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconSR)
        val intent = Intent()
        intent.setClass(cx!!, StartUpActivity::class.java)
        intent.putExtra("deviceID", device?.deviceId)
        intent.putExtra("key_v1", "shortCutCompact")
        // Same extras as the pinned shortcut in addShortCutCompact, so StartUpActivity handles
        // both paths the same way.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)// 点击快捷方式的操作
        cx.sendBroadcast(shortcutIntent)// 发送广播。
    }

    /**
     * Exposes the private listener that opens another details page for the current device.
     */
    fun getOnClickEditListener(): () -> Unit {
        return onClickEditListener
    }

    /**
     * Each ItemBean's last argument is the code onItemClick switches on, not its position. The
     * list is cut into two pages at pageSize, so pageSize must not exceed the item count.
     */
    private fun initData(pageSize: Int): List<List<ItemBean>> {
        val listData: MutableList<ItemBean> = mutableListOf()
        listData.add(
            ItemBean(
                R.mipmap.app_my_alexa3,
                R.string.my_fragment_alexa,
                0
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.app_my_assistant3,
                R.string.my_fragment_google_assistance,
                1
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.app_my_smartthings,
                R.string.app_text1041,
                7
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.alice,
                R.string.app_text1038,
                5
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.hass,
                R.string.app_text1039,
                6
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.app_my_tt3,
                R.string.my_fragment_tmall,
                2
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.app_my_mi3,
                R.string.my_fragment_mi,
                3
            )
        )
        listData.add(
            ItemBean(
                R.mipmap.app_my_baidu3,
                R.string.my_fragment_baidu,
                4
            )
        )
        // With pageSize 4 and eight items, page one holds codes 0, 1, 7, 5 and page two holds 6,
        // 2, 3, 4. The pages are subList views of listData.
        val pages: MutableList<List<ItemBean>> = mutableListOf() // 将数据分组为页面

        pages.add(listData.subList(0, pageSize)) // 第1页
        pages.add(listData.subList(pageSize, listData.size)) // 第2页
        return pages
    }

    /**
     * vide is the item code from initData. Codes 0 and 1 choose between a bound page and a login
     * page based on the current user info; the other codes open fixed web pages.
     */
    override fun onItemClick(position: Int, vide: Int) {
        when (vide) {
            0 -> {
                if (getMainVM().userInfos.value?.isLinkAlexa == true) {
                    skipToFragment(AmazonBindSuccessFragment())
                } else {
                    skipToFragment(AmazonLoginFragment())
                }
            }

            1 -> {
                // Treated as bound only when linkedOauthClient contains the entry "10"; null user
                // info falls to the login page.
                if (getMainVM().userInfos.value?.linkedOauthClient?.contains("10") == true) {
                    skipToFragment(GoogleBindSuccessFragment())
                } else {
                    skipToFragment(GoogleLoginFragment())
                }
            }

            2 -> {
                // 处理点击事件
                skipToWebView(HttpConfig.tiaoMaoAiUrl, getResString(R.string.my_fragment_tmall))
            }

            3 -> {
                skipToWebView(HttpConfig.xiaoMiAiUrl, getResString(R.string.my_fragment_mi))
            }

            4 -> {
                skipToWebView(HttpConfig.baiDuAiUrl, getResString(R.string.my_fragment_baidu))
            }

            5 -> {
                skipToWebView(HttpConfig.alice, getString(R.string.app_text1038))
            }

            6 -> {
                skipToWebView(HttpConfig.hass, getString(R.string.app_text1039))
            }

            7 -> {
                skipToWebView(HttpConfig.smartthings, getString(R.string.app_text1041))
            }
        }
    }

    /**
     * Writes only the update flag, as 1 or 0; the parcel constructor reads the same byte back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (compareVersions) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * 主题
     */
    inner class MiniProgramTheme(val url: String?) :
        BaseQuickAdapter<DeviceModelV2Po.MpassItem, MiniProgramThemeViewHolder>
            (R.layout.theme_item) {
        /**
         * Passes the selected url into every holder so each row can compare against it.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): MiniProgramThemeViewHolder {
            return MiniProgramThemeViewHolder(
                LayoutInflater.from(context).inflate(R.layout.theme_item, parent, false),
                url
            )
        }

        /**
         * The position from getItemPosition numbers the theme labels shown in bind.
         */
        override fun convert(holder: MiniProgramThemeViewHolder, item: DeviceModelV2Po.MpassItem) {
            holder.bind(item, getItemPosition(item))
        }

    }

    inner class MiniProgramThemeViewHolder(view: View, val url: String?) :
        ZqsBaseViewHolder<DeviceModelV2Po.MpassItem>(view) {

        /**
         * The row matching the current url, compared case-sensitively, shows the selected mark.
         */
        override fun bind(countryPo: DeviceModelV2Po.MpassItem, position: Int) {
            super.bind(countryPo, position)
            val tvName = itemView.findViewById<TextView>(R.id.tv_name)
            val imIoca = itemView.findViewById<ImageView>(R.id.im_ioca)
            val ivSelected = itemView.findViewById<ImageView>(R.id.iv_selected)
            val llTheme = itemView.findViewById<LinearLayout>(R.id.ll_theme)
            if (url.equals(countryPo?.mpassUrl, ignoreCase = false)) {
                ivSelected.setImageDrawable(getResDrawable(R.mipmap.ui4_selected))
            } else {
                ivSelected.setImageDrawable(getResDrawable(R.mipmap.app_check_flag25_unselected))
            }
            GlideApp.with(this@DeviceDetailsFragment).load(countryPo?.icon).into(imIoca)
            // Labels are numbered from one by list position, so "theme 1" is the first item after
            // sorting.
            tvName.text = getString(R.string.app_theme) + (position + 1)
            // Clicking the selected theme does nothing. Any other theme is saved to the server,
            // copied to the device, and the list is rebuilt so the mark moves to it.
            llTheme.setOnClickListener {
                if (!url.equals(countryPo?.mpassUrl, ignoreCase = false)) {
                    this@DeviceDetailsFragment.rxLifeScope.launch(
                        {
                            repository.toFixDeviceMpaas(device!!.deviceId!!, null, countryPo.mpassUrl).await()
                            device!!.mpassUrl = countryPo.mpassUrl
                            initDeviceList(countryPo.mpassUrl)
                        },
                        null,
                        {
                            showLoadingDialog()
                        },
                        {
                            hideLoadingDialog()
                        }
                    )
                }
            }
        }

    }


    /**
     * Creator for the Parcelable contract; the recreated fragment carries only the update flag.
     */
    companion object CREATOR : Parcelable.Creator<DeviceDetailsFragment> {
        override fun createFromParcel(parcel: Parcel): DeviceDetailsFragment {
            return DeviceDetailsFragment(parcel)
        }

        override fun newArray(size: Int): Array<DeviceDetailsFragment?> {
            return arrayOfNulls(size)
        }
    }
}
