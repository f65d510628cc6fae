package com.mivirix.app.ui.page.other

import android.widget.EditText
import android.widget.TextView

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@LayoutId(R.layout.debug_fragment)
class DebugFragment : BaseFragment() {


    //http head url
    @BindView(R.id.host)
    lateinit var host: EditText

    @BindView(R.id.host_http)
    lateinit var host_http: TextView

    @BindView(R.id.host_https)
    lateinit var host_https: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(
            "Debug", null
        )
        ToastUtils.show("" + HttpConfig.DOHOME_DOMAIN)

        host.setText(
            Repository.getBackLoginNoClearDataMMKV()
                ?.getString("__debug_url", "http://")
        )
    }

    /**
     * Replaces the whole field with the scheme prefix rather than swapping the scheme of the text
     * already typed.
     */
    @OnClick(R.id.host_http)
    fun onClickHttp() {
        host.setText("http://")
    }

    @OnClick(R.id.host_https)
    fun onClickHttps() {
        host.setText("https://")
    }


    @OnClick(R.id.confirm_btn)
    fun onClickConfirm() {
        // The dialog shows the text as it was when the button was tapped, but rightClick reads the
        // field again, so the value checked and saved is whatever the field holds on confirm.
        ComfirmDialog(
            requireContext(),
            dialogContent = host.text.toString().trim(),
            rightClick = {
                val input = host.text.toString().trim()
                if (input.toHttpUrlOrNull() == null) {
                    ToastUtils.show("")
                    // Returns from the dialog lambda only, leaving any earlier stored value
                    // untouched when the input does not parse as an HTTP or HTTPS URL.
                    return@ComfirmDialog
                }
                Repository.getBackLoginNoClearDataMMKV()?.putString("__debug_url", input)
                Repository.getBackLoginNoClearDataMMKV()?.commit()
                ToastUtils.show("")
            }
        ).showPopupWindow()
    }


    @OnClick(R.id.cancel_btn)
    fun onClickCancelDebug() {
        Repository.getBackLoginNoClearDataMMKV()?.remove("__debug_url")
        Repository.getBackLoginNoClearDataMMKV()?.commit()
        ToastUtils.show("")
    }
}
