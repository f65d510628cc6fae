/*
 * Collects the Wi-Fi name and password for a device setup, then opens WifiConfigNetHelpFragment
 * with them. A single WifiInfo in currentWifiInfo is the working record. onLazyLoad seeds it from
 * saved state, then from the repository entry for the current SSID, and otherwise creates a new
 * entry with an empty password. refreshPageUI runs on resume and on every network change: it
 * reloads the record when the SSID changes, rewrites both fields, and decides whether the name
 * field is locked or editable. Confirm runs verify or verifyNoPermission, and those lead to next
 * or nextNoPermission, which store or remove the saved credentials and then navigate.
 */
package com.mivirix.app.ui.page.device.wifi

import android.Manifest
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.repository.getWifiInfo
import com.mivirix.app.lib.repository.rmWifiInfo
import com.mivirix.app.lib.repository.setWifiInfo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToAppDetail
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToSetting
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.app.ui.page.alert.AlertDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.state.manage.net.NetType
import com.mivirix.common.utils.WifiUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_input_wifi_pwd)
class InputWifiPwdFragment : BaseFragment() {

    @BindView(R.id.position_warn_text)
    lateinit var uiPositionWarn: TextView

    @BindView(R.id.input_wifi_pwd_wifi_name)
    lateinit var uiWifiName: EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiShowPwd: ImageView

    @BindView(R.id.input_wifi_pwd_switch_wifi)
    lateinit var uiSwifiWifi: ImageView

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    /**
     * Holds whether the password is shown. It stays null until onLazyLoad sets false. The observer
     * applies the value to the field and to the eye icon.
     */
    private val showPwdLiveData = MutableLiveData<Boolean>()

    /**
     * The record being edited. The text listener keeps its pwd up to date. refreshPageUI may
     * replace it with a different record. next and nextNoPermission change this same object and
     * pass it on.
     */
    private var currentWifiInfo: WifiInfo? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved as JSON so a recreated fragment can restore it in onLazyLoad. A null record saves
        // a null string.
        outState.putString(
            "currentWifiInfo", currentWifiInfo?.toJson()
        )
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.let {
            // Restored before the repository lookup below, so the saved record wins over the
            // stored one for the current SSID.
            currentWifiInfo = JSONObject.parseObject(it.getString("currentWifiInfo")).toJavaObject(WifiInfo::class.java)
        }

        setHeadCommonTvHeadEvent(
            getString(R.string.input_wifi_pwd_fragment_title), null
        )

        // A stored record exists only when the user chose to remember this network earlier, so
        // finding one ticks the remember box.
        if (currentWifiInfo == null) currentWifiInfo = repository.getWifiInfo(WifiUtils.getSsid())
        if (currentWifiInfo != null) {
            uiRememberPwd.setCheckedStatus(true)
        }
        // For an unknown network, the SSID and BSSID come from WifiUtils and the password starts
        // empty.
        if (currentWifiInfo == null) currentWifiInfo = WifiInfo(
            WifiUtils.getSsid(), WifiUtils.getBSSID(), ""
        )
        uiRememberPwd.setCheckedStatus(true)

        showPwdLiveData.observe(
            this
        ) {
            uiWifiPwd.isClearText(it)
            if (it) {
                uiShowPwd.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                uiShowPwd.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        }
        // Registered before the setText below, so setting text from code also writes back into
        // currentWifiInfo.pwd. A null text becomes an empty string.
        uiWifiPwd.addTextChangeListener { _, newText ->
            currentWifiInfo?.pwd = newText ?: ""
        }
        uiWifiPwd.setText(currentWifiInfo?.pwd)
        // Setting false fires the observer, so the field starts masked with the matching icon.
        showPwdLiveData.value = false
        uiRememberPwd.setOnClickListener {
            uiRememberPwd.changeCheckedStatus()
        }

        // Each network change refreshes the page on the main dispatcher inside viewScope.
        // Exceptions are only printed, so a refresh that fails does not crash the fragment.
        NetStatusManager.addListener(lifecycle) { _, _, _ ->
            viewScope.launch(Dispatchers.Main) {
                try {
                    refreshPageUI()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Asks for location at the end of setup, after the fields and listeners are ready.
        requestLocation()
    }

    /**
     * The third lambda given to requestPermission runs when the permission is not granted, which
     * is the same use as in initPositionText. Here it shows a dialog that explains the need.
     */
    internal fun requestLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            // In this branch the dialog's right button asks again while the system can still
            // prompt. Once it cannot, the button opens the app details screen.
            requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), null) {
                ComfirmDialog(requireContext(),
                    dialogContent = getString(R.string.app_text626),
                    rightText = getString(R.string.app_text627),
                    rightClick = {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        ) {
                            requestLocation()
                        } else skipToAppDetail()
                    }).showPopupWindow()
            }
        } else {
            // Not granted and no rationale means either it was never asked or the system will not
            // prompt again. On denial only the app details screen can grant it.
            requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), null) {
                ComfirmDialog(requireContext(),
                    dialogContent = getString(R.string.app_text626),
                    rightText = getString(R.string.app_text627),
                    rightClick = {
                        skipToAppDetail()
                    }).showPopupWindow()
            }
        }
    }

    /**
     * The test matches onClickConfirm: location is granted and the SSID is readable. When both
     * hold, the name comes from the system. The field then cannot take focus, and tapping it opens
     * settings to change networks.
     */
    private fun initPositionText() {
        val hasLocationPermission =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && WifiUtils.getSsid().isNullOrBlank()
                .not()

        if (hasLocationPermission) {
            (uiPositionWarn.parent as View).visibility = View.GONE
            uiWifiName.isFocusable = false
            uiWifiName.setOnClickListener {
                skipToSetting()
            }
            return
        }
        (uiPositionWarn.parent as View).visibility = View.VISIBLE
        uiWifiName.isEnabled = true
        uiWifiName.isFocusableInTouchMode = true
        uiWifiName.setOnClickListener(null)

        // The clause is placed into the template, and indexOf then finds where it landed so the
        // span covers only it. For example, "%s to read the name" with "Allow location" gives a
        // span from 0 to 14.
        val clause = getResString(R.string.app_text624)
        val string = String.format(
            getResString(R.string.app_text623), clause
        )

        val mSpannableStringBuilder = SpannableString(
            string
        )

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // On grant the warning is hidden. On denial it stays visible and the app details
                // screen opens.
                requestPermission(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    {
                        (uiPositionWarn.parent as View).visibility = View.GONE
                    },
                    {
                        (uiPositionWarn.parent as View).visibility = View.VISIBLE
                        skipToAppDetail()
                    }
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Link colour with no underline.
                ds.color = getResColor(R.color.cozylife_theme_blue_548CFF)
                ds.isUnderlineText = false
            }
        }
        val color = string.indexOf(clause)
        mSpannableStringBuilder.setSpan(
            clickableSpan,
            color,
            color + clause.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // A ClickableSpan gets no taps unless the TextView uses LinkMovementMethod.
        uiPositionWarn.movementMethod = LinkMovementMethod.getInstance()
        uiPositionWarn.text = mSpannableStringBuilder
    }


    override fun onResume() {
        super.onResume()
        // Runs when the user comes back from system settings or the app details screen, so a new
        // SSID or a new grant shows at once.
        refreshPageUI()
    }

    internal fun refreshPageUI() {
        // On the device hotspot or without a known SSID, keep what the user typed
        if (WifiUtils.getSsid().contains("CozyLife_") || WifiUtils.getSsid().isNullOrBlank()) {
            currentWifiInfo?.apply {
                ssid = uiWifiName.text.toString()
                pwd = uiWifiPwd.text.toString()
                bssid = ""
            }
        } else if (currentWifiInfo?.ssid != WifiUtils.getSsid()) {
            currentWifiInfo = repository.getWifiInfo(WifiUtils.getSsid())
            if (currentWifiInfo != null) {
                uiRememberPwd.setCheckedStatus(true)
            }
            if (currentWifiInfo == null) currentWifiInfo = WifiInfo(
                WifiUtils.getSsid(), WifiUtils.getBSSID(), ""
            )
        }
        // updateText writes the record into the fields. Its setText on the password fires the text
        // listener, which keeps pwd unchanged. After that, initPositionText sets how the name
        // field behaves.
        updateText()
        initPositionText()
    }

    private fun updateText() {
        uiWifiName.setText(currentWifiInfo?.ssid)
        uiWifiPwd.setText(currentWifiInfo?.pwd)
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickShowPwd() {
        // A null value counts as hidden, so the first tap shows the password.
        showPwdLiveData.value = showPwdLiveData.value != true
    }

    @OnClick(R.id.input_wifi_pwd_switch_wifi)
    fun onClickSwitchWifi() {
        skipToSetting()
    }

    @OnClick(R.id.input_wifi_pwd_set)
    fun onClickSetting() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    @OnClick(R.id.confirm)
    fun onClickConfirm() {
        val wifiName = uiWifiName.text.toString()
        val wifiPwd = uiWifiPwd.text.toString()
        // If permission is granted but the SSID is blank, for example while on a cellular network,
        // this is false and the looser check is used.
        val hasLocationPermission =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && WifiUtils.getSsid().isNullOrBlank()
                .not()
        if (hasLocationPermission) {
            if (!verify(wifiName, wifiPwd)) return
            next(wifiName, wifiPwd)
        } else {
            if (!verifyNoPermission(wifiName, wifiPwd)) return
            nextNoPermission(wifiName, wifiPwd)
        }
    }

    /**
     * Returns false whenever it shows a dialog, so onClickConfirm stops there. From that point
     * only the dialog's right button continues, by calling nextNoPermission directly. A blank name
     * only gives an alert.
     */
    private fun verifyNoPermission(wifiName: String, wifiPwd: String): Boolean {
        if (wifiName.isBlank()) {
            AlertDialog(context, getString(R.string.app_text136), getString(
                R.string.app_text137), getString(R.string.app_text138), {}
            ).showPopupWindow()
            return false
        }
        // Left clears the password field. Right goes ahead with the empty password.
        if (wifiPwd.isBlank()) {
            ComfirmDialog(context,
                dialogTitle = getString(R.string.app_text139),
                dialogContent = getString(R.string.app_text140),
                leftText = getString(R.string.app_text141),
                rightText = getString(R.string.app_text142),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    nextNoPermission(wifiName, wifiPwd)
                }).showPopupWindow()
            return false
        }
        // Only reached when the password is not blank. For example, "my pass" asks the user to
        // confirm before going on.
        if (wifiPwd.contains(" ")) {
            ComfirmDialog(context = context,
                dialogTitle = getString(R.string.app_text143),
                dialogContent = getString(R.string.app_text144),
                leftText = getString(R.string.app_text145),
                rightText = getString(R.string.app_text146),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    nextNoPermission(wifiName, wifiPwd)
                }).showPopupWindow()
            return false
        }
        return true
    }

    /**
     * Writes the typed values into the record. It then stores the record under its SSID, or
     * removes it, according to the remember box. Navigation happens only when currentWifiInfo is
     * not null.
     */
    private fun nextNoPermission(wifiName: String, wifiPwd: String) {
        currentWifiInfo?.let { current ->
            current.ssid = wifiName
            current.pwd = wifiPwd
            if (uiRememberPwd.checkedObservable.value == true) {
                repository.setWifiInfo(current.ssid, current)
            } else {
                repository.rmWifiInfo(current.ssid)
            }
            skipToFragment(WifiConfigNetHelpFragment(current))
        }
    }

    /**
     * Checks run in this order: Wi-Fi connection, name, WifiUtils.isG24Type, blank password, space
     * in password. Each failure shows a dialog and returns false. A right-button continue calls
     * next directly, so any checks after that one are not run.
     */
    private fun verify(wifiName: String, wifiPwd: String): Boolean {
        // Without a Wi-Fi connection, nothing that follows can pass. The alert's button opens
        // settings.
        if (NetStatusManager.netType != NetType.WIFI) {
            AlertDialog(context,
                getString(R.string.app_text133),
                getString(R.string.app_text134),
                getString(R.string.app_text135),
                {
                    skipToSetting()
                }).showPopupWindow()
            return false
        }
        if (wifiName.isBlank()) {
            AlertDialog(context, getString(R.string.app_text136), getString(
                R.string.app_text137), getString(R.string.app_text138), {}
            ).showPopupWindow()
            return false
        }
        // Runs only when the SSID can be read, since isG24Type is asked about the connected
        // network. Left opens settings to switch networks. Right continues with the current one.
        if (WifiUtils.getSsid().isNullOrBlank().not() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !WifiUtils.isG24Type()) {
            ComfirmDialog(context,
                dialogTitle = getString(R.string.app_text581),
                dialogContent = getString(R.string.app_text582),
                leftText = getString(R.string.app_text583),
                rightText = getString(R.string.app_text584),
                leftClick = {
                    skipToSetting()
                },
                rightClick = {
                    next(wifiName, wifiPwd)
                },
                leftColor = getResColor(R.color.cozylife_theme_white_FFFFFF)
            ).showPopupWindow()
            return false
        }

        if (wifiPwd.isBlank()) {
            ComfirmDialog(context,
                dialogTitle = getString(R.string.app_text139),
                dialogContent = getString(R.string.app_text140),
                leftText = getString(R.string.app_text141),
                rightText = getString(R.string.app_text142),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    next(wifiName, wifiPwd)
                },
                leftColor = getResColor(R.color.cozylife_theme_white_FFFFFF)
            ).showPopupWindow()
            return false
        }
        if (wifiPwd.contains(" ")) {
            ComfirmDialog(context = context,
                dialogTitle = getString(R.string.app_text143),
                dialogContent = getString(R.string.app_text144),
                leftText = getString(R.string.app_text145),
                rightText = getString(R.string.app_text146),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    next(wifiName, wifiPwd)
                },
                leftColor = getResColor(R.color.cozylife_theme_black_000000)
            ).showPopupWindow()
            return false
        }
        return true
    }

    /**
     * Does the same work as nextNoPermission and is reached from the permitted path. The remember
     * box state is read from checkedObservable.
     */
    private fun next(wifiName: String, wifiPwd: String) {
        currentWifiInfo?.let { current ->
            current.ssid = wifiName
            current.pwd = wifiPwd
            if (uiRememberPwd.checkedObservable.value == true) {
                repository.setWifiInfo(current.ssid, current)
            } else {
                repository.rmWifiInfo(current.ssid)
            }
            skipToFragment(WifiConfigNetHelpFragment(current))
        }
    }
}
