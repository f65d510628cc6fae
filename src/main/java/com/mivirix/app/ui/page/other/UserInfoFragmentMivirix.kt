/*
 * Shows the signed-in user's profile (nickname, avatar, email and phone binding, third-party name,
 * password row) and handles edits to it. Profile data comes from the main view model's userInfos;
 * updateUI renders it and caches it in userInfoPo, which the navigation handlers later pass on.
 * Each server action runs in rxLifeScope, shows the loading dialog on start and hides it in
 * onFinally, and most then re-fetch user info and call updateUI again. Logout and account deletion
 * both end by sending the user to login, and logout also resets a preference flag and refreshes
 * three widget types.
 */
package com.mivirix.app.ui.page.other

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R

import com.hjq.toast.ToastUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.ImageEngineImpl
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.lib.utils.verifyUserName
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.EditDialogMivirix
import com.mivirix.app.ui.page.verify.BindEmailFragment
import com.mivirix.app.ui.page.verify.BindPhoneFragment
import com.mivirix.app.ui.page.verify.ResetPwdMivirixFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType

import de.hdodenhof.circleimageview.CircleImageView

import java.io.FileInputStream
import java.io.InputStream

import kotlinx.coroutines.delay

@LayoutId(R.layout.fragment_user_info_mivirix)
class UserInfoFragmentMivirix : BaseVmFragment() {
    /**
     * Starts false; each tap on the eye icon flips it and passes the new value to
     * uiCode.isClearText, so the icon and the code text stay in step.
     */
    private var isClearText = false

    @BindView(R.id.user_info_headpic)
    lateinit var uiHeadPic: CircleImageView
    @BindView(R.id.user_info_name)
    lateinit var uiName: TextView
    @BindView(R.id.user_info_code)
    lateinit var uiCode: TextView

    @BindView(R.id.email_tv)
    lateinit var uiEmailTv: TextView
    @BindView(R.id.email_binded)
    lateinit var uiEmailBinded: TextView
    @BindView(R.id.email_unbind)
    lateinit var uiEmailUnbind: TextView

    @BindView(R.id.phone_tv)
    lateinit var uiPhoneTv: TextView
    @BindView(R.id.phone_binded)
    lateinit var uiPhoneBinded: TextView
    @BindView(R.id.phone_unbind)
    lateinit var uiPhoneUnbind: TextView

    @BindView(R.id.three_bind_con)
    lateinit var uiThreeBindCon: View
    @BindView(R.id.three_name)
    lateinit var uiThreeName: TextView

    @BindView(R.id.fix_pwd) lateinit var uiFixPwd: View
    /**
     * Set only by updateUI when it gets non-null info, so it stays null until the first successful
     * render; the bind handlers dereference it with !!.
     */
    var userInfoPo: UserInfoPo? = null

    /**
     * Read fresh from the main view model on every access, so it can be null when the activity has
     * not loaded user info yet.
     */
    private val userInfo: UserInfoPo?
        get() = getMainVM().userInfos.value

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.user_info_fragment_title), null)
        // Renders whatever is already cached; updateUI returns at once on null, so only the fetch
        // below fills the screen when nothing was loaded.
        updateUI(userInfo)
        //若mainactivity未请求，则主动请求
        if (userInfo == null) getMainVM().updateUserInfo({
            updateUI(it)
        })
        //密文显示
        view?.run {
            // Safe call: if the layout has no eye icon, no toggle listener is attached.
            findViewById<ImageView>(R.id.user_info_pwd_show)?.run {
                this.setOnClickListener {
                    isClearText=!isClearText
                    if(isClearText){
                        // The icon is picked from the new state, so the first tap shows the
                        // "visible" image.
                        setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
                    }else{
                        setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
                    }
                    uiCode.isClearText(isClearText)
                }
            }
        }
    }

    internal fun updateUI(info: UserInfoPo?) {
        // Null info leaves every view and userInfoPo as they were.
        val userInfo = info ?: return
        uiName.text = userInfo.nickname
        GlideApp.with(this)
            .load(userInfo.avatar)
            .into(uiHeadPic)
        userInfoPo = userInfo
        //隐藏有关部分
        if (userInfo.email == null) uiEmailUnbind.visibility = View.VISIBLE
        else {
            uiEmailTv.text = userInfo.email
            uiEmailBinded.visibility = View.VISIBLE
        }
        if (userInfo.phone == null) uiPhoneUnbind.visibility = View.VISIBLE
        else {
            uiPhoneTv.text = userInfo.phone
            uiPhoneBinded.visibility = View.VISIBLE
        }

        // getNameByThree is called twice, once to pick visibility and once for the text; the whole
        // row is GONE when it returns null.
        if (userInfo.getNameByThree() == null) uiThreeBindCon.visibility = View.GONE
        else {
            uiThreeBindCon.visibility = View.VISIBLE
            uiThreeName.text = userInfo.getNameByThree()
        }
        //隐藏无密码情况
        uiFixPwd.visibility=if(userInfo.isVisit())View.GONE else View.VISIBLE
    }

    @PreventQuickOnClick(R.id.user_info_headpic)
    fun onClickHeadPic() {
        // Opens the gallery for a single still image (no camera, video or GIF), with free-style
        // crop and compression; the result's cropped path is handed to uploadHeadpic.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .isEnableCrop(true)
            .freeStyleCropEnabled(true)
            .showCropGrid(false)
            .isCamera(false)
            .imageEngine(ImageEngineImpl)
            .isCompress(true)
            .maxVideoSelectNum(0)
            .isPreviewVideo(false)
            .isGif(false)
            .selectionMode(PictureConfig.SINGLE)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>) {
                    if (result.isNotEmpty()) {
                        // cutPath is the cropped output file; when it is null, nothing is
                        // uploaded.
                        val path = result[0]?.cutPath

                        path?.apply {
                            uploadHeadpic(this)
                        }
                    }
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Reads the image file, Base64-encodes it and sends it as a PNG data URL; every 3 bytes become
     * 4 characters, so a 30 KB image is sent as roughly 40 KB of text.
     */
    private fun uploadHeadpic(path: String) {
        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(path)
            rxLifeScope.launch({
                // The await suspends until the server answers; the toast and the user-info refresh
                // run only if the upload call does not throw.
                getRepository().toUploadHeadPic("data:image/png;base64," + Base64.encodeToString(inputStream!!.readBytes(), Base64.DEFAULT)).await()
                ToastUtils.show(getString(R.string.user_info_fragment_text5))
                getMainVM().updateUserInfo({
                    updateUI(it)
                })
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
        } catch (e: Exception) {
            // A missing or unreadable file is only printed here; the user sees no message.
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
    }

    @PreventQuickOnClick(R.id.user_info_name)
    fun onClickName() {
        // The dialog hands back the typed name; verifyUserName returns null for an acceptable
        // name, otherwise the message shown in the toast below.
        EditDialogMivirix(this, null, null, getString(R.string.user_info_fragment_text9), null, { nametx ->
            val msg = verifyUserName(nametx)
            if (msg == null) rxLifeScope.launch({
                // Rename goes to the server first; updateUI runs only after the refreshed user
                // info arrives, so the new name appears once the server confirms it.
                getRepository().toFixUserName(nametx).await()
                ToastUtils.show(getString(R.string.user_info_fragment_text7))
                //更新userinfo
                getMainVM().updateUserInfo({
                    updateUI(it)
                })
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
            else ToastUtils.show(msg)
        }, null, null).showPopupWindow()
    }

    /**
     * Refreshes user info without a callback as this page closes, so the main view model holds any
     * changes made here.
     */
    override fun onDestroy() {
        super.onDestroy()
        getMainVM().updateUserInfo()
    }

    @PreventQuickOnClick(R.id.user_info_exit_login)
    fun onClickExitLogin() {
        // The left button's callback is empty; the right one runs logout, whose launch takes
        // block, error, start and finally lambdas in that order.
        ComfirmDialog(context, null, null, getString(R.string.setting_fragment_text7), null, {}, {
            this.rxLifeScope.launch({
                // If logout fails, the error lambda shows its message and nothing after this line
                // runs.
                getRepository().toLogout().await()
                this@UserInfoFragmentMivirix.skipToLogin()
                // Writes "no" under whetherLogin in the "user" preferences.
                this@UserInfoFragmentMivirix.saveTitlePref(context,"no")

                //通知Widget刷新状态
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // The same three steps repeat for the device, group and scene widgets:
                // updateAppWidget with id 0 and false, then a broadcast whose action is "refresh".
                val quickControlAppWidget = QuickControlAppWidget()
                quickControlAppWidget.updateAppWidget(requireContext(), appWidgetManager, 0, false)
                val updateIntent = Intent()
                updateIntent.action = "refresh"
                //发送广播
                requireContext().sendBroadcast(updateIntent)

                //通知Widget刷新状态
                val appWidgetManager1 = AppWidgetManager.getInstance(context)
                val quickControlAppWidget1 = GroupQuickControlAppWidget()
                quickControlAppWidget1.updateAppWidget(requireContext(), appWidgetManager1, 0, false)
                val updateIntent1 = Intent()
                updateIntent1.action = "refresh"
                requireContext().sendBroadcast(updateIntent1)

                //通知Widget刷新状态
                val appWidgetManager2 = AppWidgetManager.getInstance(context)
                val quickControlAppWidget2 = SceneQuickControlAppWidget()
                quickControlAppWidget2.updateAppWidget(requireContext(), appWidgetManager2, 0, false)
                val updateIntent2 = Intent()
                updateIntent2.action = "refresh"
                requireContext().sendBroadcast(updateIntent2)

            }, {
                ToastUtils.show(it.message)
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }, rightColor = getResColor(R.color.cozylife_theme_black_ff191919)).showPopupWindow()
    }


    /**
     * With a null context the editor stays null, so nothing is written; apply saves
     * asynchronously.
     */
    fun saveTitlePref(context: Context?, title: String?) {
        var editor: SharedPreferences.Editor? = null
        if (context != null) {
            val pref = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            if (pref != null) {
                editor = pref.edit()
            }
        }
        editor?.putString("whetherLogin", title)
        editor?.apply()
    }


    @PreventQuickOnClick(R.id.fix_pwd)
    fun onClickFixPwd() {
        // Passes userInfoPo as is, which can be null if no user info was rendered yet.
        skipToFragment(ResetPwdMivirixFragment(userInfoPo))
    }

    @PreventQuickOnClick(R.id.reset_account)
    fun onClickResetAccount() {
        // Second confirm dialog with a title and message; the right button deletes the account on
        // the server before any local cleanup.
        ComfirmDialog(context, null, null, getString(R.string.user_info_fragment_text1), getString(R.string.user_info_fragment_text2), {}, {
            rxLifeScope.launch({
                getRepository().toDeleteAccount().await()
                //重置ble设备
                DeviceManage.getAllDevice()
                    .filter { it.deviceNetType == DeviceNetType.BLE }
                    .forEach { it.unbind() }
                // Suspends 3000 ms without blocking the main thread; the loading dialog stays up
                // because onFinally runs only after the block ends.
                delay(3000)
                ToastUtils.show(getString(R.string.user_info_fragment_text3))
                this@UserInfoFragmentMivirix.skipToLogin()
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
        }, rightColor = getResColor(R.color.cozylife_theme_black_ff191919)).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.email_bind)
    fun onClickEmailBind() {
        // The !! throws if updateUI has never received non-null info; the phone handler below has
        // the same rule.
        skipToFragment(BindEmailFragment(userInfoPo!!))
    }

    @PreventQuickOnClick(R.id.phone_bind)
    fun onClickPhoneBind() {
        skipToFragment(BindPhoneFragment(userInfoPo!!))
    }
}
