/*
 * Shows the models of one device type in a three-column grid, built on the fragment's first resume
 * from the models carried by the type given at construction. Each cell shows the model name and an
 * icon loaded through Glide, bound to this fragment. A tap maps the model's network field to a
 * DeviceNetType and opens a configuration guide; BLE models on API levels above 30 get a separate
 * guide.
 */
package com.mivirix.app.ui.page.device

import android.os.Build
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.skipToConfigGuide
import com.mivirix.app.lib.utils.skipToConfigGuideLqAndroid12
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.net.device.abs.DeviceNetType

/**
 * One page of [ProductFragment]: the models of one device type. A tap opens the add-device guide
 * for the model's network type.
 */
@LayoutId(R.layout.fragment_product_list)
class ProductListFragment(private val deviceType: DeviceModelV2Po? = null) : BaseFragment() {

    @BindView(R.id.product_list_rv)
    lateinit var uiList: RecyclerView

    override fun onLazyLoad() {
        super.onLazyLoad()
        uiList.layoutManager = GridLayoutManager(context, 3)
        // With no device type, or no models, the grid starts empty. toMutableList hands the
        // adapter a new list rather than the type's own.
        uiList.adapter = object : BaseQuickAdapter<DeviceModelV2Po.DeviceModel, BaseViewHolder>(
            R.layout.item_product_list, deviceType?.deviceModels.orEmpty().toMutableList()
        ) {
            override fun convert(holder: BaseViewHolder, item: DeviceModelV2Po.DeviceModel) {
                holder.setText(R.id.product_item_name, item.deviceModelName)
                // Glide requests bound to the fragment follow its lifecycle.
                GlideApp.with(this@ProductListFragment).load(item.icon)
                    .into(holder.getView<ImageView>(R.id.product_item_icon))
            }
        }.apply {
            setOnItemClickListener { _, _, position ->
                val netType = DeviceNetType.switch(getItem(position).network) ?: return@setOnItemClickListener
                // API level 30 is Android 11, so this branch covers Android 12 and later.
                if (netType == DeviceNetType.BLE && Build.VERSION.SDK_INT > 30) {
                    skipToConfigGuideLqAndroid12(netType)
                } else {
                    skipToConfigGuide(netType)
                }
            }
        }
    }
}
