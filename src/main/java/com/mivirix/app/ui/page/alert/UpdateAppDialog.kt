/*
 * Presents an app update prompt built from an AppUpdatePo: the version goes into the title and the
 * description into the body. Confirm hands downloadUrl to whatever app handles a view intent, such
 * as a browser, and then dismisses. Cancel only dismisses.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import app.oupespower.app.R

import com.mivirix.app.lib.http.pojo.AppUpdatePo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.common.utils.getResString

@LayoutId(value = R.layout.dialog_update_app)
class UpdateAppDialog(context: Context, private val updatePo: AppUpdatePo) : BaseDialog(context) {
    @BindView(R.id.temple_left_btn)
    lateinit var uiCancel: RadiusButton

    @BindView(R.id.temple_right_btn)
    lateinit var uiConfirm: RadiusButton

    @BindView(R.id.update_title)
    lateinit var uiTitle: TextView

    @BindView(R.id.update_content)
    lateinit var uiContent: TextView

    @BindView(R.id.update_progress)
    lateinit var uiUpdateProgress: AppCompatSeekBar

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        uiContent.text = updatePo.desc
        // The title resource is used as a format string with the version as its argument; the
        // version is a separate field from desc, which fills the body.
        uiTitle.text = String.format(getResString(R.string.update_app_dialog_title), updatePo.version)
        uiConfirm.text = context.getString(R.string.update_app_dialog_yes)
        uiCancel.text = getResString(R.string.dialog_btn_cancel)
    }

    @OnClick(R.id.temple_right_btn)
    fun onClickUpdate(tv: TextView) {

        // 使用浏览器打开
        val uri = Uri.parse(updatePo.downloadUrl)
        val intent = Intent()
        // This string is the value of Intent.ACTION_VIEW, so the system picks an app that can open
        // the URI.
        intent.action = "android.intent.action.VIEW"
        intent.data = uri
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // The dialog closes after the view intent is started.
        dismiss()
    }

    @OnClick(R.id.temple_left_btn)
    fun onClickUCancel(tv: RadiusButton) = dismiss()
}
