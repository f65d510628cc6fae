/*
 * Collects an email address, asks the repository to send a binding code to it, then opens the
 * code-entry screen. The user info arrives through the secondary constructor, is saved as JSON in
 * the instance state and read back on lazy load, so the later navigation still has it after
 * recreation. The text-change callback enables or disables the confirm button, and the click
 * handler checks the address locally before making any network call.
 */
package com.mivirix.app.ui.page.verify

import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.verifyAccount
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.common.utils.toJson
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_bind_email)
class BindEmailFragment() : BaseFragment() {

    @BindView(R.id.email)
    lateinit var uiEmailTv: EditText

    @BindView(com.mivirix.tiny.R.id.confirm)
    lateinit var uiConfirm: RadiusButton

    var userInfoPo: com.mivirix.app.lib.http.pojo.UserInfoPo? = null

    /**
     * Recreation goes through the no-argument constructor, so after that userInfoPo survives only
     * through the saved instance state.
     */
    constructor(userInfoPo: com.mivirix.app.lib.http.pojo.UserInfoPo) : this() {
        this.userInfoPo = userInfoPo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userInfoPo", userInfoPo?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When saved state exists, the restored value replaces whatever the constructor set.
        instanceState?.let {
            userInfoPo = JSONObject.parseObject(it.getString("userInfoPo")).toJavaObject(UserInfoPo::class.java)
        }
        setHeadCommonTvHeadEvent(null, null)

        uiConfirm.setSelectStatus(false, false)
        uiEmailTv.addTextChangeListener { count, s ->
            when (count) {
                1 -> {
                    uiConfirm.setSelectStatus(true, true)
                }
                2 -> {
                    uiConfirm.setSelectStatus(false, false)
                }
            }
        }
    }

    @OnClick(R.id.confirm)
    fun onClickConfirm() {
        val email = uiEmailTv.text.toString()
        val verifyResult = verifyAccount(email)
        // A null result means the address passed; otherwise the returned text is shown as a toast.
        if (verifyResult == null) {
            rxLifeScope.launch({
                repository.toGetBindEmailCode(email).await()
                // Requires userInfoPo to be set, either by the constructor or from restored state.
                skipToFragment(BindInputCodeFragment(true, email, userInfoPo!!, 4, null))
                ToastUtils.show(getString(R.string.app_text185))
            }, {
                // Parse failures show their own message; any other error shows a generic string.
                if (it is ParseException) {
                    ToastUtils.show(it.message)
                } else {
                    ToastUtils.show(getString(R.string.app_text187))
                }
            }, {
                // The start and end callbacks show the loading dialog before the request and hide
                // it afterwards.
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        } else {
            ToastUtils.show(verifyResult)
        }
    }

}
