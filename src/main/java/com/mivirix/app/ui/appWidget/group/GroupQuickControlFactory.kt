package com.mivirix.app.ui.appWidget.group

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.oupespower.app.R
import com.bumptech.glide.Glide
import com.mivirix.app.ui.appWidget.device.QuickControl

/**
 * Rows of the group widget: one per group in [mList] (filled by GroupQuickControlAppWidget.getdata),
 * with its name, icon and an "off" mark while switched off. A tap hands the row's "deviceID" (the group
 * id) and "switch" state to the widget's click template, which toggles the group.
 */
class GroupQuickControlFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        var mList: MutableList<QuickControl>? = ArrayList()
    }

    override fun onCreate() {
        if (mList.isNullOrEmpty()) GroupQuickControlAppWidget().getdata(context)
    }

    override fun onDataSetChanged() {}

    override fun onDestroy() {}

    override fun getCount(): Int = mList?.size ?: 0

    override fun getViewAt(position: Int): RemoteViews? {
        val item = mList?.getOrNull(position) ?: return null
        val views = RemoteViews(context.packageName, R.layout.item_quick_control)
        views.setTextViewText(R.id.item_text, item.name)
        views.setViewVisibility(R.id.iv_online, if (item.online == false) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.iv_switch, if (item.switch == "0") View.VISIBLE else View.GONE)
        try {
            // Runs on the widget's binder thread, where waiting for the image is allowed.
            val target = Glide.with(context).asBitmap().load(item.ioca).submit(96, 96)
            try {
                val bitmap = target.get()
                views.setImageViewBitmap(R.id.iv_image, bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
            } finally {
                Glide.with(context).clear(target)
            }
        } catch (e: Exception) {
            views.setImageViewResource(R.id.iv_image, R.mipmap.app_logo3)
        }
        views.setOnClickFillInIntent(R.id.item, Intent().putExtra("deviceID", item.deviceID).putExtra("switch", item.switch))
        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
