/*
 * Shows a dialog that collects a Wi‑Fi name and password, fills them in from the current
 * connection and the saved credentials, and passes the result to the caller's callbacks. The
 * lazily built wifiInfo is shared state: the text listener writes the password into it,
 * updatePageUI overwrites its fields, and handleRightClick finalizes it before passing it to
 * rightClick. The UI is refreshed on every network-status change and each time the host fragment
 * starts. The confirm click runs its checks in a fixed order: blank name, then a non‑2.4G
 * connection, then an empty password, then a space in the password. Any of these checks can stop
 * the flow with a prompt, and that prompt's continue button resumes at handleRightClick.
 */
package com.mivirix.app.ui.page.alert

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.mivirix.app.lib.repository.getWifiInfo
import com.mivirix.app.lib.repository.rmWifiInfo
import com.mivirix.app.lib.repository.setWifiInfo
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.utils.WifiUtils
import com.mivirix.common.utils.getResString
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 输入密码弹框
 */
@LayoutId(R.layout.dialog_input_wifi_pwd)
class InputWifiPwdDialog(
    private val fragment: androidx.fragment.app.Fragment?,
    private val leftClick: () -> Unit,
    private val rightClick: (WifiInfo?) -> Unit,
    private val ClickBleBtn: () -> Unit
) : BaseDialog(
    fragment,
) {

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiPwdShow: android.widget.ImageView

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage
    /**
     * A null checked value counts as unchecked.
     */
    private val isRememberPwd: Boolean
        get() {
            return uiRememberPwd.checkedObservable.value == true
        }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        setAdjustInputMethod(true)
        // The box starts checked, so confirming saves the credentials unless the user unticks it.
        uiRememberPwd.setCheckedStatus(true)
        // 设置按钮文本
        leftBtn.text = getResString(R.string.dialog_btn_cancel)
        rightBtn.text = getResString(R.string.dialog_btn_comfirm)

        // The old and new status values are ignored, so any network change refreshes the fields.
        // The refresh is switched to Dispatchers.Main because it writes to views.
        NetStatusManager.addListener(lifecycle) { old, new, _ ->
            rxLifeScope.launch {
                // 回调到主线程
                withContext(Dispatchers.Main) {
                    // 更新UI
                    updatePageUI()
                }
            }
        }


        // 添加密码显示状态的 LiveData
        pwdShowLiveData.observe(this) {
            // True shows the password as plain text, and the icon below switches to match.
            uiWifiPwd.isClearText(it)
            if (it) {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        }
        // Starts as false, so the password is hidden until the eye icon is tapped.
        pwdShowLiveData.value = false // 默认隐藏密码

        // 添加生命周期监听，在页面可见时更新UI
        val startObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                updatePageUI()
            }
        }
        // This watches the host fragment's lifecycle, so coming back from system settings
        // refreshes the SSID and password. The observer is removed when the dialog itself stops,
        // so a dismissed dialog no longer reacts. A null fragment means no refresh on start.
        fragment?.lifecycle?.addObserver(startObserver)
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                fragment?.lifecycle?.removeObserver(startObserver)
            }
        })

        // This is the first use of wifiInfo, so its lazy lookup runs here. Every later edit,
        // including the setText calls below, is copied into wifiInfo.pwd.
        uiWifiPwd.addTextChangeListener { _, text ->
            currentPwd = text
            wifiInfo?.pwd = text
        }

        // Fills in the stored password for the connected SSID, or an empty string when none is
        // saved.
        uiWifiPwd.setText(getRepository().getWifiInfo(WifiUtils.getSsid())?.pwd ?: "")
        uiWifiName.setText(wifiInfo?.ssid)
        uiRememberPwd.setOnClickListener {
            uiRememberPwd.changeCheckedStatus()
        }
    }


    /**
     * 更新页面UI
     */
    fun updatePageUI() {
        // When connected, the name is locked to the current SSID and the stored password is
        // loaded. For example, connected to "HomeNet" with "abc123" saved gives wifiInfo HomeNet,
        // its BSSID and abc123, with the name field disabled.
        if (!WifiUtils.getSsid().isNullOrBlank()) {
            val pwd = getRepository().getWifiInfo(WifiUtils.getSsid())?.pwd ?: ""
            wifiInfo?.pwd = pwd
            wifiInfo?.ssid = WifiUtils.getSsid()
            wifiInfo?.bssid = WifiUtils.getBSSID()
            uiWifiPwd.setText(pwd)
            uiWifiName.setText(WifiUtils.getSsid())
            uiWifiName.setEnabled(false)
        } else {
            // When not connected, the user must type a name. Only the BSSID and password are
            // reset, and the ssid keeps its previous value.
            uiWifiName.setEnabled(true)
            wifiInfo?.bssid = ""
            wifiInfo?.pwd = ""
            wifiInfo?.bssid = ""
        }
    }

    @BindView(R.id.input_wifi_pwd_wifi_name)
    lateinit var uiWifiName: android.widget.EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: android.widget.EditText

    @BindView(R.id.input_wifi_pwd_switch_wifi)
    lateinit var uiSwitchWifi: android.widget.ImageView


    /**
     * wifi信息
     */
    private val wifiInfo: WifiInfo? by lazy {
        // On first access this reads the repository entry for the current SSID. If an entry
        // exists, the remember box is checked. Otherwise a new entry is built from the current
        // SSID and BSSID with an empty password.
        val localWifi = getRepository().getWifiInfo(WifiUtils.getSsid())
        if (localWifi != null) {
            uiRememberPwd.setCheckedStatus(true)
        }
        localWifi ?: WifiInfo(
            ssid = WifiUtils.getSsid(),
            bssid = WifiUtils.getBSSID(),
            pwd = "",
        )
    }

    /**
     * 当前密码
     */
    private var currentPwd: String = ""

    /**
     * 监听明文显示状态
     */
    private val pwdShowLiveData = MutableLiveData<Boolean>()

    /**
     * 点击显示明文密码
     */
    @android.annotation.SuppressLint("NonConstantResourceId")
    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickWifiPwdShow() {
        // A null value counts as hidden, so the first tap shows the password.
        pwdShowLiveData.value = !(pwdShowLiveData.value ?: false)
    }

    /**
     * 点击切换WiFi
     */
    @android.annotation.SuppressLint("NonConstantResourceId")
    @OnClick(R.id.input_wifi_pwd_switch_wifi)
    fun onClickSwitchWifi() {
        // When the user returns, the fragment's ON_START observer refreshes the fields.
        SkipUtils.skipToSetting()
    }

    /**
     * 点击左侧按钮
     */
    @android.annotation.SuppressLint("NonConstantResourceId")
    @OnClick(R.id.temple_left_btn)
    fun onClickCancelLeft() {
        // The callback runs before the dialog is dismissed.
        leftClick()
        dismiss(true)
    }

    /**
     * 点击右侧按钮
     */
    @android.annotation.SuppressLint("NonConstantResourceId")
    @OnClick(R.id.temple_right_btn)
    fun onClickConfirmRight() {
        val wifiName = uiWifiName.text.toString()
        val wifiPwd = uiWifiPwd.text.toString()
        // These values are captured now, so the continue buttons of the prompts below use this
        // click's input.
        val localWifiInfo = wifiInfo

        // A blank name only shows an error. Nothing is saved and rightClick is not called.
        if (wifiName.isBlank()) {
            // 弹出错误弹框
            AlertDialog(
                context, dialogTitle = context.getString(R.string.app_text100), // 标题
                dialogContent = context.getString(R.string.app_text101), // 描述
                rightText = context.getString(R.string.app_text102), // 按钮
            ) {

            }.showPopupWindow()
            return
        }
        // 当前连接的WiFi不是2.4G网络时，提示用户切换到2.4G网络配网
        if (!WifiUtils.getSsid().isNullOrBlank() && !WifiUtils.isG24Type()) {

            // This runs only while connected to a non‑2.4G network. Continuing from here skips the
            // empty-password and space checks.
            ComfirmDialog(
                context,
                getResString(R.string.app_text581),
                getResString(R.string.app_text582),
                getResString(R.string.app_text583),
                getResString(R.string.app_text584),
                { // 左侧按钮：跳转到WiFi设置
                    SkipUtils.skipToSetting()
                },
                { // 右侧按钮：继续配网
                    handleRightClick(wifiName, wifiPwd, localWifiInfo)
                },
            ).showPopupWindow()
            return
        }

        // WiFi密码为空，弹出确认弹框
        if (wifiPwd.isBlank()) {
            // The left button clears the field and keeps this dialog open. The right button
            // proceeds with the empty password.
            ComfirmDialog(
                context,
                context.getString(R.string.app_text103), // 标题
                context.getString(R.string.app_text104), // 描述
                context.getString(R.string.app_text105), // 左侧按钮
                context.getString(R.string.app_text106), // 右侧按钮
                {
                    uiWifiPwd.text.clear() // 重新输入密码
                },
                {
                    handleRightClick(wifiName, wifiPwd, localWifiInfo)
                },
            ).showPopupWindow()
            return
        }
        // WiFi密码包含空格，弹出确认弹框
        if (wifiPwd.contains(" ")) {
            // This is reached only with a non-blank password; for example, "my pass" triggers it.
            ComfirmDialog(
                context,
                context.getString(R.string.app_text107), // 标题
                context.getString(R.string.app_text108), // 描述
                context.getString(R.string.app_text109), // 左侧按钮
                context.getString(R.string.app_text110), // 右侧按钮
                {
                    uiWifiPwd.text.clear() // 重新输入密码
                },
                {
                    handleRightClick(wifiName, wifiPwd, localWifiInfo)
                },
            ).showPopupWindow()
            return
        }
        // Every check passed, so the flow continues without a prompt.
        handleRightClick(wifiName, wifiPwd, localWifiInfo)
    }

    /**
     * 处理右侧按钮点击逻辑
     */
    private fun handleRightClick(
        wifiName: String,
        wifiPwd: String,
        localWifiInfo: WifiInfo?,
    ) {
        // 根据状态处理wifiInfo数据
        localWifiInfo?.let { info ->
            // The repository write below uses the typed SSID. The password
            // already matches the field through the text listener.
            info.ssid = wifiName
            info.pwd = wifiPwd
            // The BSSID is kept only when the typed name equals the connected SSID. Typing any
            // other network's name clears it.
            if (WifiUtils.getSsid() == wifiName) {
                info.bssid = WifiUtils.getBSSID()
            } else {
                info.bssid = ""
            }
            // The entry is saved or removed under the typed name. If localWifiInfo is null,
            // nothing is written.
            if (isRememberPwd) {
                // 记住密码，更新wifiInfo信息
                getRepository().setWifiInfo(info.ssid, info)
            } else {
                // 不记住密码，删除旧数据
                getRepository().rmWifiInfo(info.ssid)
            }
        }
        // Gets the same updated object, or null. This dialog is not dismissed here.
        rightClick(localWifiInfo)
    }


    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: com.mivirix.app.ui.cview.RadiusButton

    /**
     * 左侧按钮
     */
    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: com.mivirix.app.ui.cview.RadiusButton

    /**
     * 蓝牙配网按钮
     */
    @BindView(R.id.temple_ble_btn)
    lateinit var uiBleBtn: com.mivirix.app.ui.cview.RadiusButton


    /**
     * 蓝牙配网设备
     */
    private var configNetDevice: List<BleScanPkgParser>? = null


    /**
     * 蓝牙配网
     */
    @android.annotation.SuppressLint("NonConstantResourceId")
    @com.mivirix.app.lib.utils.anno.OnClick( R.id.temple_ble_btn)
    fun onClickBleBtn() {
        // The callback runs before the dialog is dismissed, in the same order as the left button.
        ClickBleBtn()
        dismiss(true)
    }
}
