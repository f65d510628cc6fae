/*
 * Shows the signed-in user's account security screen: bound phone and email, country, third-party
 * name and the password row, and leads to bind, reset and account-deletion flows. The user info
 * arrives through the secondary constructor, or is restored from saved JSON on recreation.
 * onLazyLoad then renders it once and re-renders on every userInfos emission from the shared
 * MainViewModel. The country list is fetched on first need and cached in countList. Deletion calls
 * the repository, unbinds BLE devices, waits, then sends the user to login.
 */
package com.mivirix.app.ui.page.other

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToLogin
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.app.ui.page.verify.BindEmailFragment
import com.mivirix.app.ui.page.verify.BindPhoneFragment
import com.mivirix.app.ui.page.verify.ReSetPwdVerifyFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType
import kotlinx.coroutines.delay

@LayoutId(R.layout.fragment_account_secuity)
class AccountSecuityFragment() : BaseFragment() {
    @BindView(R.id.phone_unbind)
    lateinit var uiPhoneUnbind: TextView

    @BindView(R.id.phone_binded)
    lateinit var uiPhoneBinded: TextView

    @BindView(R.id.phone_tv)
    lateinit var uiPhoneTv: TextView

    @BindView(R.id.email_tv)
    lateinit var uiEmailTv: TextView

    @BindView(R.id.email_unbind)
    lateinit var uiEmailUnbind: TextView

    @BindView(R.id.email_binded)
    lateinit var uiEmailBinded: TextView

    @BindView(R.id.addr)
    lateinit var uiAddr: TextView

    @BindView(R.id.addr_con)
    lateinit var uiAddrCon: ViewGroup

    @BindView(R.id.three_name)
    lateinit var uiThreeName: TextView

    @BindView(R.id.three_bind_con)
    lateinit var uiThreeBindCon: View

    @BindView(R.id.fix_pwd)
    lateinit var uiFixPwd: View

    /**
     * Scoped to MainViewModelStoreOwner rather than to this fragment, so userInfos is the same
     * instance any other screen using that owner posts to.
     */
    val mainVm: MainViewModel = ViewModelProvider(
        MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(
            AppInit.app
        )
    ).get(MainViewModel::class.java)
    /**
     * Null until set by the secondary constructor or restored state; onLazyLoad dereferences it
     * with !!, so it must be non-null by then.
     */
    var userInfoPo: UserInfoPo? = null

    /**
     * Null means not fetched yet; once filled, updateUI matches countries without a network call.
     */
    var countList: List<CountryPo.CountryPoInfoPo>? = null

    constructor(userInfoPo: UserInfoPo):this(){
        this.userInfoPo = userInfoPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved as a JSON string under "userInfoPo"; a null user stores a null string.
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A recreated fragment comes back through the no-arg constructor, so the saved JSON is the
        // only source of userInfoPo here.
        getInstanceState()?.apply {
            userInfoPo = JSONObject.parseObject(getString("userInfoPo")).toJavaObject(
                UserInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(getString(R.string.app_120), null)
        updateUI(userInfoPo!!)
        // Each emission replaces the field as well, so later bind and reset clicks hand on the
        // latest user info.
        mainVm.userInfos.observe(this){
            userInfoPo=it
            updateUI(it)
        }
    }

    fun updateUI(userInfoPo: UserInfoPo){
        if(!userInfoPo.countryNumberCode.isNullOrBlank()){
            // The first call fetches in a coroutine tied to this fragment's lifecycle and shows
            // the match when it returns. Later calls match synchronously against the cache. The
            // country row is only made visible on a match and is not hidden here.
            if(countList==null){
                rxLifeScope.launch({
                    val info=repository.getCountryList().await()
                    countList=info.list
                    info.list.find {
                        it.numberCode==userInfoPo.countryNumberCode
                    }?.apply {
                        uiAddr.text=showName
                        uiAddrCon.isVisible=true
                    }
                })
            }else{
                countList?.find {
                    it.numberCode==userInfoPo.countryNumberCode
                }?.apply {
                    uiAddr.text=showName
                    uiAddrCon.isVisible=true
                }
            }
        }
        if(userInfoPo.email==null){
            uiEmailUnbind.isVisible=true
            uiEmailBinded.isVisible=false
        }else{
            uiEmailTv.text=userInfoPo.email
            uiEmailBinded.isVisible=true
            uiEmailUnbind.isVisible=false
        }
        if(userInfoPo.phone==null){
            uiPhoneUnbind.isVisible=true
            uiPhoneBinded.isVisible=false
        }else{
            uiPhoneTv.text=userInfoPo.phone
            uiPhoneBinded.isVisible=true
            uiPhoneUnbind.isVisible=false
        }
        // Like email and phone, this row is also hidden explicitly when the value is null.
        if(userInfoPo.nameByThree!=null){
            uiThreeBindCon.isVisible=true
            uiThreeName.text=userInfoPo.nameByThree
        }else{
            uiThreeBindCon.isVisible=false
        }
        // Visitor accounts get the password row removed from layout (isGone); others show it.
        if(userInfoPo.isVisit){
            uiFixPwd.isGone=true
        }else{
            uiFixPwd.isVisible=true
        }
    }

    @PreventQuickOnClick(2131297836)
    fun onClickResetAccount() {
        // Deletion runs only from the dialog's right button.
        ComfirmDialog(
            context,
            dialogTitle = getString(R.string.user_info_fragment_text1),
            dialogContent = getString(R.string.user_info_fragment_text2),
            rightColor = getResColor(R.color.cozylife_theme_black_ff191919),
            rightClick = {
                rxLifeScope.launch({
                    // If this call fails, await throws and the unbind, toast and login redirect
                    // are skipped, while onFinally still hides the loading dialog.
                    repository.toDeleteAccount().await()
                    // Unbind the local BLE devices once the account is gone
                    DeviceManage.allDevice.filter {
                        it.deviceNetType==DeviceNetType.BLE
                    }.forEach {
                        it.unbind()
                    }
                    // The loading dialog stays up through this 3000 ms wait, since onFinally runs
                    // only after the whole block.
                    delay(3000)
                    ToastUtils.show(getString(R.string.user_info_fragment_text3))
                    skipToLogin()
                }, onStart = {
                    showLoadingDialog()
                }, onFinally = {
                    hideLoadingDialog()
                })
            }
        ).showPopupWindow()
    }

    @PreventQuickOnClick(2131296872)
    fun onClickEmailBind() {
        // Throws if no user info was ever supplied or restored.
        skipToFragment(
            BindEmailFragment(userInfoPo!!)
        )
    }

    @PreventQuickOnClick(2131297738)
    fun onClickPhoneBind() {
        skipToFragment(
            BindPhoneFragment(userInfoPo!!)
        )
    }

    @PreventQuickOnClick(2131296926)
    fun onClickFixPwd() {
        // Unlike the bind handlers, this passes userInfoPo as is, possibly null.
        skipToFragment(ReSetPwdVerifyFragment(userInfoPo))
    }
}
