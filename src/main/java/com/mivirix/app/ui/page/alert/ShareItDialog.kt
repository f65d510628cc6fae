/*
 * Shows a given bitmap in a dialog. A BLE-only label appears when the device's net type is BLE and
 * is removed from the layout otherwise. A click on the bound container closes the dialog.
 */
package com.mivirix.app.ui.page.alert

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.oupespower.app.R

import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType

@LayoutId(value = R.layout.shareit_dialog)
class ShareItDialog constructor(context: Context?, var addLogin: Bitmap?, private val device: Device) : BaseDialog(context) {
    @BindView(R.id.iv_image)
    lateinit var ivImage: ImageView

    @BindView(R.id.tv_ble)
    lateinit var tvBle: TextView

    @BindView(R.id.ll_rq)
    lateinit var linearLayout: ViewGroup

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // GONE rather than INVISIBLE, so for non-BLE devices the label takes no space.
        if (device.deviceNetType == DeviceNetType.BLE) {
            tvBle.visibility = View.VISIBLE
        } else {
            tvBle.visibility = View.GONE
        }
        // A null addLogin clears the image view.
        ivImage.setImageBitmap(addLogin)
        linearLayout.setOnClickListener {
            dismiss()
        }
    }
}
