/*
 * Shows the signed-in user's profile (nickname, avatar and an auth code that can be masked) and
 * lets the user change the avatar and nickname, copy the code, open the time zone and account
 * security pages, and log out. Profile data comes from the shared mainVM. The screen draws
 * whatever is cached, fetches only when nothing is cached, and after each successful server change
 * asks mainVM to reload, then redraws through updateUI. Server calls run in rxLifeScope with a
 * loading dialog around them. Logging out also records the state in shared preferences and
 * refreshes three kinds of home-screen widgets.
 */
package com.mivirix.app.ui.page.other

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.ImageEngineImpl
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.isClearText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.lib.utils.verifyUserName
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.mivirix.common.utils.ClipboardUtils
import com.mivirix.common.utils.getResColor
import de.hdodenhof.circleimageview.CircleImageView
import java.io.FileInputStream
import java.io.InputStream

@LayoutId(R.layout.fragment_user_info)
class UserInfoFragment : BaseVmFragment() {
    
    
    @BindView(R.id.user_info_headpic)
    lateinit var uiHeadPic: CircleImageView
    
    @BindView(R.id.user_info_name)
    lateinit var uiName: TextView
    
    @BindView(R.id.user_info_code)
    lateinit var uiCode: TextView
    
    /**
     * Read from mainVM on each access, so it reflects the latest loaded value and is null until
     * user info has been fetched.
     */
    private val userInfo: UserInfoPo? get() = mainVM.userInfos.value
    
    
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.user_info_fragment_title), null)
        // Cached info is drawn right away; a network refresh is requested only when nothing is
        // cached yet, and its result is drawn through the callback.
        updateUI(userInfo)
        if (userInfo == null) {
            mainVM.updateUserInfo({
                updateUI(it)
            })
        }
        
        
        val showViewBtnView = view?.findViewById<ImageView>(R.id.user_info_pwd_show)
        showViewBtnView?.setOnClickListener {
            // Each tap flips the mask flag, swaps the eye icon to match, and applies the new state
            // to the auth code text.
            isClearText = !isClearText
            if (isClearText) {
                showViewBtnView?.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                showViewBtnView?.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
            uiCode.isClearText(isClearText)
        }
        
    }
    
    /**
     * Mask state for the auth code, kept here so updateUI can reapply it after new data replaces
     * the text.
     */
    private var isClearText: Boolean = false
    
    
    fun updateUI(userInfoPo: UserInfoPo?) {
        // A null value leaves the current views as they are.
        if (userInfoPo == null) return
        uiName.text = userInfoPo.nickname
        GlideApp.with(this)
            .load(userInfoPo.avatar)
            .into(uiHeadPic)
        uiCode.text = userInfoPo.authCode
        // New text is set first and the current mask state is reapplied after it, so a refresh
        // does not change whether the code is visible.
        uiCode.isClearText(isClearText)
    }
    
    
    @PreventQuickOnClick(R.id.user_info_headpic)
    fun onClickHeadPic() {
        // Opens the gallery for a single image with free-form cropping and compression; the camera
        // button, videos and GIFs are excluded.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .isEnableCrop(true)                      // 是否裁剪
            .freeStyleCropEnabled(true)            //  裁剪框是否可拖拽
            .showCropGrid(false)
            .isCamera(false)                             // 是否显示拍照按钮
            .imageEngine(ImageEngineImpl)
            .isCompress(true)                            //  是否压缩
            .maxVideoSelectNum(0)                  // 视频最大选择数量
            .isPreviewVideo(false)                         // 是否预览视频
            .isGif(false)                                 // 是否显示gif图片
            .selectionMode(1)                             // 单选
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>) {
                    if (!result.isNullOrEmpty()) {
                        // Only the first result is used, and only its cropped file path; if that
                        // path is null nothing is uploaded.
                        result[0]?.cutPath?.run {
                            uploadHeadpic(this)
                        }
                    }
                }
                
                override fun onCancel() {
                
                }
            })
    }
    
    
    private fun uploadHeadpic(path: String) {
        var io: InputStream? = null
        try {
            io = FileInputStream(path)
            rxLifeScope.launch({
                // The file bytes are Base64-encoded and prefixed as a PNG data URI, which is the
                // string form the upload request receives.
                val base64 = "data:image/png;base64," + Base64.encodeToString(io!!.readBytes(), Base64.DEFAULT)
                repository.toUploadHeadPic(base64).await()
                ToastUtils.show(getString(R.string.user_info_fragment_text5))
                // After the upload succeeds, a success toast is shown and user info is reloaded so
                // the new avatar appears.
                mainVM.updateUserInfo({
                    updateUI(it)
                })
            },
                null,
                {
                    // These last two lambdas show the loading dialog before the upload block
                    // starts and hide it when the block finishes.
                    showLoadingDialog()
                },
                {
                    hideLoadingDialog()
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            io?.close()
        }
        
    }
    
    
    @PreventQuickOnClick(R.id.user_info_name)
    fun onClickName() {
        EditDialog(
            this,
            
            title = getString(R.string.user_info_fragment_text9),
            
            onConfirm = { text: String ->
                
                val errMsg = verifyUserName(text)
                if (errMsg == null) {
                    // Reached only when verifyUserName returned null; any other return is an error
                    // message, which is shown as a toast instead of calling the server.
                    rxLifeScope.launch({
                        repository.toFixUserName(text).await()
                        ToastUtils.show(getString(R.string.user_info_fragment_text7))
                        // Same reload-and-redraw step as after an avatar upload, so the new
                        // nickname appears on screen.
                        mainVM.updateUserInfo({
                            updateUI(it)
                        })
                    },
                        null,
                        {
                            showLoadingDialog()
                        },
                        {
                            hideLoadingDialog()
                        }
                    )
                } else {
                    ToastUtils.show(errMsg)
                }
            }).showPopupWindow()
        
    }
    
    @OnClick(R.id.user_info_pwd_show)
    fun onClickPwdShow(image:ImageView) {
        
    }
    
    @OnClick(R.id.user_info_copy)
    fun onClickCopy() {
        // Copies the auth code whether or not it is masked on screen; the confirmation toast is
        // shown even when no user info is loaded.
        ClipboardUtils.copyText(userInfo?.authCode)
        ToastUtils.show(getString(R.string.user_info_fragment_text8))
    }
    
    
    @OnClick(R.id.user_info_timezone)
    fun onClickTimeZone() {
        SkipUtils.skip(TimeZoneFragment())
    }
    
    
    @OnClick(R.id.user_info_account_securty)
    fun onClickAccountSecuity() {
        // Navigation happens only after user info is loaded, because the account security page is
        // built from it.
        userInfo?.run {
            skipToFragment(AccountSecuityFragment(this))
        }
    }
    
    
    override fun onDestroy() {
        super.onDestroy()
        // Requests a reload of the shared user info with no callback, since this fragment's views
        // are going away.
        mainVM.updateUserInfo()
    }
    
    
    @PreventQuickOnClick(R.id.user_info_exitlogin)
    fun onClickExitLogin() {
        
        
        ComfirmDialog(
            context,
            
            dialogContent = getString(R.string.setting_fragment_text7),
            
            rightColor = getResColor(R.color.cozylife_theme_black_ff191919),
            rightClick = {
                rxLifeScope.launch({
                    // The local steps below run only after the server logout call completes
                    // without error; a failure shows the error message as a toast instead.
                    repository.toLogout().await()
                    skipToLogin()
                    // Marks the user as logged out in the "user" preferences through
                    // saveTitlePref.
                    saveTitlePref(context, "no")
                    val widgetManager = AppWidgetManager.getInstance(context)
                    val appWidget =
                        QuickControlAppWidget()
                    // Each widget type gets an updateAppWidget call with id 0 and false, followed
                    // by a "refresh" broadcast; the same pair is repeated below for group and
                    // scene widgets.
                    appWidget.updateAppWidget(requireContext(), widgetManager, 0, false)
                    val update = Intent()
                    update.action = "refresh"        // 指定action
                    requireContext().sendBroadcast(update)//改变桌面上的内容
                    
                    
                    //groups
                    val widgetManagerA = AppWidgetManager.getInstance(context)
                    val appWidgetA =
                        GroupQuickControlAppWidget()
                    appWidgetA.updateAppWidget(requireContext(), widgetManagerA, 0, false)
                    val updateA = Intent()
                    updateA.action = "refresh"        // 指定action
                    requireContext().sendBroadcast(updateA)//改变桌面上的内容
                    
                    
                    //scene
                    val widgetManagerS = AppWidgetManager.getInstance(context)
                    val appWidgetS =
                        SceneQuickControlAppWidget()
                    appWidgetS.updateAppWidget(requireContext(), widgetManagerS, 0, false)
                    val updateS = Intent()
                    updateS.action = "refresh"        // 指定action
                    requireContext().sendBroadcast(updateS)//改变桌面上的内容
                    
                    
                },
                    {
                        ToastUtils.show(it.message)
                    },
                    {
                        showLoadingDialog()
                    },
                    {
                        hideLoadingDialog()
                    }
                )
            }
        ).showPopupWindow()
    }
    
    fun saveTitlePref(context: Context?, text: String?) {
        //context为调用方的上下文,text为登录状态
        val pref: SharedPreferences.Editor? =
            context?.getSharedPreferences("user", Context.MODE_PRIVATE)?.edit()
        // With a null context the editor is null and nothing is saved; apply updates the in-memory
        // value at once and writes to disk in the background.
        pref?.putString("whetherLogin", text)
        pref?.apply()
    }
    
}
