/*
 * Supplies the rows of the scene widget's list from one shared static list. getCount and getViewAt
 * read that list on every request, and onCreate asks the widget to load it only when it is empty.
 * Each row carries a fill-in intent with the scene id as a string, which Android merges into the
 * widget's click template.
 */
package com.mivirix.app.ui.appWidget.scene

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.oupespower.app.R
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.utils.SceneUtils

/**
 * Rows of the scene widget: one per scene in [sceneList] (filled by SceneQuickControlAppWidget.getdata),
 * with its background and name. A tap hands the row's "sceneID" to the widget's click template.
 */
class SceneQuickControlFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        /**
         * Kept in the companion so every factory the service creates sees the same rows. The
         * synchronized wrapper guards single calls only, not a size check followed by a get.
         */
        val sceneList: MutableList<SceneNewPo> = java.util.Collections.synchronizedList(ArrayList())
    }

    override fun onCreate() {
        if (sceneList.isEmpty()) SceneQuickControlAppWidget().getdata(context)
    }

    override fun onDataSetChanged() {}

    override fun onDestroy() {}

    override fun getCount(): Int = sceneList.size

    override fun getViewAt(position: Int): RemoteViews? {
        // getOrNull returns null instead of throwing when the list shrank between getCount and
        // this call.
        val scene = sceneList.getOrNull(position) ?: return null
        val views = RemoteViews(context.packageName, R.layout.item_quick_control_scene)
        views.setTextViewText(R.id.item_text, scene.sceneName)
        views.setImageViewResource(R.id.iv_image, SceneUtils.getAppWidgetSceneRes(scene.iconCode))
        views.setOnClickFillInIntent(R.id.item, Intent().putExtra("sceneID", scene.sceneId.toString()))
        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
