/*
 * Shows a group device's icon, name and member count, and handles four actions: edit, choose
 * members, delete and add a home-screen shortcut. Every resume calls updateUi, which picks the BLE
 * or Wi-Fi setter by deviceType. Delete runs behind a confirm dialog as a lifecycle-bound
 * coroutine. On API 26+ the shortcut path downloads the model icon on a worker thread and hands
 * the bitmap to mHandler, which pads it square and requests a pinned shortcut. Older releases
 * broadcast the legacy install-shortcut intent instead.
 */
package com.mivirix.app.ui.page.group

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.utils.BitmapUtil
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.deviceType
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.shortcut.MyReceiver
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.net.device.abs.Device
import com.hjq.toast.ToastUtils
import kotlin.math.max

@LayoutId(R.layout.fragment_group_setting)
class GroupSettingFragment(private val device: Device) : BaseVmFragment() {

    @BindView(R.id.group_head)
    lateinit var uiGroupHead: ImageView

    @BindView(R.id.group_name)
    lateinit var uiGroupName: TextView

    @BindView(R.id.group_count)
    lateinit var uiGroupCount: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the device on every resume, so the name, icon and count reflect changes made
        // while another page covered this one.
        updateUi()
    }

    fun updateUi() {
        // The casts depend on deviceType matching the runtime class, or they throw
        // ClassCastException. Any other type leaves the views as the layout defines them.
        if (device.deviceType == DeviceType.BLE_GROUP) {
            setBleGroupDevice(device as BleGroupDevice)
        } else if (device.deviceType == DeviceType.WIFI_GROUP) {
            setWifiGroupDevice(device as WifiGroupDevice)
        }
    }

    fun setBleGroupDevice(bleGroupDevice: BleGroupDevice) {
        // The count is the size of the member list, so a group holding three devices shows "3".
        uiGroupCount.text = bleGroupDevice.groupDevices.size.toString()
        GlideApp.with(this).load(bleGroupDevice.deviceModelIcon).into(uiGroupHead)
        uiGroupName.text = bleGroupDevice.deviceName
    }

    fun setWifiGroupDevice(wifiGroupDevice: WifiGroupDevice) {
        uiGroupCount.text = wifiGroupDevice.groupDevices.size.toString()
        GlideApp.with(this).load(wifiGroupDevice.deviceModelIcon).into(uiGroupHead)
        uiGroupName.text = wifiGroupDevice.deviceName
    }

    /**
     * 编辑
     */
    @PreventQuickOnClick(R.id.group_edit)
    fun onClickGroupEdit() {
        skipToFragment(EditGroupFragment(device))
    }

    /**
     * 选择设备
     */
    @PreventQuickOnClick(R.id.group_devices)
    fun onClickGroupDevices() {
        // produceId!! throws if the device has no product id.
        SkipUtils.skip(GroupSelectDeviceFragment(device.produceId!!, device))
    }

    /**
     * 删除
     */
    @PreventQuickOnClick(R.id.group_delete)
    fun onClickGroupDelete() {
        ComfirmDialog(context, dialogTitle = getString(R.string.app_text173), dialogContent = getString(R.string.app_text174), rightClick = {
            rxLifeScope.launch({
                // await suspends until the delete request completes. If it throws, the toast, list
                // refresh and navigation are skipped, but onFinally still hides the loading
                // dialog.
                repository.toDeleteGroup(device.deviceId!!).await()
                ToastUtils.show(getString(R.string.app_text175))
                mainVM.updateUserDeviceList()
                // Navigation runs only after the device list refresh has been started, because
                // this page now points at a deleted group.
                finishToActivity(MainActivity::class.java)
            }, onStart = {
                showLoadingDialog(msg = getString(R.string.app_text176))
            }, onFinally = {
                hideLoadingDialog()
            })
        }).showPopupWindow()
    }

    /**
     * 添加快捷操作
     */
    @PreventQuickOnClick(R.id.shortcut)
    fun onClickShortcut() {
        ComfirmDialog(
                context,
                getString(R.string.dialog_btn_cancel),
                getString(R.string.app_text1036),
                getString(R.string.app_text1010),
                getString(R.string.app_text1037), {}, {
            // API 26+ uses the pinned-shortcut API with the model's downloaded icon. Older
            // releases fall back to the bundled drawable. icon!! throws if no model matches
            // produceId or the model has no icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                initData(DeviceModelManage.getDeviceModelByPid(device.produceId!!)?.icon!!)
            } else {
                addShortcut(activity, device.deviceName)
            }
        }).showPopupWindow()
    }

    fun addShortCutCompact(context: Context, returnBitMap: Bitmap) {
        // Launchers that cannot pin get nothing, and no message is shown.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return
        }
        val height = returnBitMap.height
        val width = returnBitMap.width
        // Pads the icon into a square canvas and centres it on the shorter side. A 200x100 bitmap
        // gives a 200x200 canvas with top = 50, so the image covers rows 50 to 150. An odd
        // difference such as 101 gives a half-pixel offset of 50.5.
        val max = max(width, height)
        val createBitmap = Bitmap.createBitmap(max, max, returnBitMap.config)
        var left = 0f
        var top = 0f
        if (width >= height) {
            top = ((width - height) / 2.0).toFloat()
        } else {
            left = ((height - width) / 2.0).toFloat()
        }
        Canvas(createBitmap).drawBitmap(returnBitMap, left, top, null)
        val intent = Intent(context, StartUpActivity::class.java)
        //查看当前开机在那个设备页面
        intent.putExtra("deviceID", device.deviceId)
        // StartUpActivity gets the same two extras as the legacy broadcast in addShortcut, so both
        // paths open the device the same way.
        intent.putExtra("key_v1", "shortCutCompact")
        intent.action = Intent.ACTION_VIEW
        // The shortcut id is the device id, which gives each device one shortcut id.
        val info = ShortcutInfoCompat.Builder(context, device.deviceId!!)
                .setIcon(IconCompat.createFromIcon(Icon.createWithBitmap(createBitmap)))
                .setShortLabel(device.deviceName!!)
                .setIntent(intent).build()
        //检查创建快捷方式
        ShortcutManagerCompat.requestPinShortcut(context, info, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The launcher fires this IntentSender to MyReceiver once the pin is accepted. API 31+
            // requires an explicit mutability flag, so FLAG_IMMUTABLE is added there. Request code
            // 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across requests.
            PendingIntent.getBroadcast(context, 0,
                    Intent(context, MyReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getBroadcast(context, 0,
                    Intent(context, MyReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        }.intentSender)
    }

    private fun initData(imaUrl: String) {

        // The download runs off the main thread. The result goes back as what 0 with the bitmap,
        // or as an empty what 1 when getBitmap returns null.
        object : Thread() {
            override fun run() {
                super.run()
                val bitmap = BitmapUtil.getBitmap(imaUrl)
                if (bitmap != null) {
                    val message = Message()
                    message.what = 0
                    message.obj = bitmap
                    mHandler?.sendMessage(message)
                } else {
                    mHandler?.sendEmptyMessage(1)
                }
            }
        }.start()
    }

    /**
     * Handler() binds to the looper of the thread that builds this fragment, so the shortcut is
     * requested from there rather than from the download thread. If the fragment is detached
     * before the download finishes, the application context requests it.
     */
    private val mHandler: android.os.Handler = object : android.os.Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only a successful download triggers the pin request. The failure code 1 from
            // initData is received, but no branch acts on it.
            if (msg.what == 0) {
                addShortCutCompact(context ?: AppInit.context, msg.obj as Bitmap)
            }
        }
    }

    /**
     * The pre-API 26 path asks the launcher through a broadcast. "duplicate" false asks it not to
     * add a second copy of the same shortcut. cx!! throws when the fragment has no activity.
     */
    fun addShortcut(cx: Activity?, name: String?) {
        val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
        intent.putExtra("duplicate", false)
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.app_logo_push))
        val intent1 = Intent()
        intent1.setClass(cx!!, StartUpActivity::class.java)
        intent1.putExtra("deviceID", device.deviceId)
        intent1.putExtra("key_v1", "shortCutCompact")
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent1)
        cx.sendBroadcast(intent)
    }
}
