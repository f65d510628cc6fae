/*
 * Supplies the rows of an app widget's device list from a list shared by every factory instance.
 * onCreate schedules getdata, which fetches bound and shared devices, replaces the shared list and
 * passes their ids to queryDeviceStatus. That call fetches each device's state, replaces the
 * matching rows and then asks AppWidgetManager to refresh widget_list, which makes the host read
 * getCount and getViewAt again. Network callbacks run on OkHttp threads, so every read and write
 * of the list synchronizes on Companion.
 */
package com.mivirix.app.ui.appWidget.device

import com.mivirix.app.ui.appWidget.widgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.mivirix.app.lib.check.SyncLocalDeviceChecker
import com.mivirix.app.lib.repository.getToken

import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class QuickControlFactory(var context: Context, var intent: Intent?):RemoteViewsService.RemoteViewsFactory {
    /**
     * Set in onCreate; getViewAt dereferences it with !!, so it relies on the framework calling
     * onCreate first.
     */
    private var mContext: Context? = null

    /**
     * 作为RemoteViews的数据源
     */
    companion object {
        /**
         * Lives in the companion, so all factories in the process share one list; the monitor on
         * Companion guards it.
         */
        var mQuickControlList: MutableList<QuickControl>? = ArrayList()
    }
    /**
     * 创建时
     */
    override fun onCreate() {
        mContext = context
        // Waits 1000 ms on the main looper; getdata only enqueues requests, so the main thread is
        // not blocked.
        Handler(Looper.getMainLooper()).postDelayed({
            getdata(mContext!!)
        }, 1000)
    }


    override fun onDataSetChanged() {
    }

    override fun onDestroy() {

    }

    /**
     * 数量
     */
    override fun getCount(): Int {
        // The size can change before getViewAt runs, which is why getViewAt checks the position
        // again.
        return synchronized(Companion) { mQuickControlList!!.size }
    }

    /**
     * 该位置的View
     */
    override fun getViewAt(position: Int): RemoteViews? {
        val packageName = mContext!!.packageName
        val views = RemoteViews(packageName, R.layout.item_quick_control)
        try {
            synchronized(Companion) {
            // With a null or empty list no row is built and null is returned.
            if (mQuickControlList == null) return null
            if (mQuickControlList!!.size == 0) return null

            // An out-of-range position returns the bare layout with no text, icon or click intent
            // set.
            if (position >= 0 && position < mQuickControlList!!.size){
                views.setTextViewText(R.id.item_text,mQuickControlList!![position].name)
                val deviceID = mQuickControlList!![position].deviceID
                // A null or empty icon URL leaves the layout's own image in place.
                if (mQuickControlList!![position].ioca.equals("") || mQuickControlList!![position].ioca == null)
                else{
                    try {
                        // The 96x96 icon load blocks inside the synchronized block, so network
                        // callbacks that update the list wait until it ends.
                        val target = Glide.with(context).asBitmap()
                            .load(mQuickControlList!![position].ioca)
                            .submit(96, 96)
                        try {
                            val bitmap = target.get()
                            // The bitmap is copied because the finally block clears the target and
                            // hands the original back to Glide; the ARGB_8888 format is used when
                            // the config is null.
                            views.setImageViewBitmap(R.id.iv_image, bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
                        } finally {
                            Glide.with(context).clear(target)
                        }
                    } catch (e: Exception) {
                        // Any load failure, including one thrown by get, shows app_logo3 instead.
                        views.setImageViewResource(R.id.iv_image, R.mipmap.app_logo3)
                    }
                }

                if (position<=mQuickControlList!!.size){
                    val online = mQuickControlList!![position].online
                    val switch = mQuickControlList!![position].switch
                    // A null online flag keeps the layout's visibility; false shows the offline
                    // marker iv_online, true hides it.
                    if (online !=null){
                        if (online){
                            views.setViewVisibility(R.id.iv_online,android.view.View.GONE)
                        }else{
                            views.setViewVisibility(R.id.iv_online,android.view.View.VISIBLE)
                        }
                    }
                    if (switch !=null){
                        // Only the value "0" shows iv_switch, so the "255" that getdata puts in
                        // every row keeps it hidden until a state arrives.
                        if (switch.equals("0")){
                            views.setViewVisibility(R.id.iv_switch,android.view.View.VISIBLE)
                        }else{
                            views.setViewVisibility(R.id.iv_switch,android.view.View.GONE)
                        }
                    }
                }
                // setOnClickFillInIntent merges this extra into the collection's click template,
                // so tapping the row delivers the device id under "content".
                val fillIntent = Intent()
                fillIntent.putExtra("content", deviceID)
                views.setOnClickFillInIntent(R.id.item, fillIntent)
            }
            }
        }catch (e: Exception){
        }
        // If an exception is thrown, the views are still returned with whatever was set before it.
        return views
    }

    /**
     *加载中的提示
     */
    override fun getLoadingView(): RemoteViews? {
        // Null makes the host use its default loading view.
        return null
    }

    /**
     * 布局种类 1种
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * 标记id
     */
    override fun getItemId(position: Int): Long {
        // The item id is the position itself.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    fun getdata(context: Context){
        // A default locale language of "zh" picks the CN endpoint and any other language picks the
        // US one, each passed through widgetHost.
        val host = if (Locale.getDefault().language.equals("zh")) {
            widgetHost("https://api-cn.devicecloud.example")
        } else {
            widgetHost("https://api-us.devicecloud.example")
        }

        val url = "$host/api/app/device_with_group/list?token=" + SyncLocalDeviceChecker.repository.getToken()
        val client = okhttp3.OkHttpClient()
        val request = okhttp3.Request.Builder().url(url).get().build()
        // The callbacks run on OkHttp's dispatcher threads; a failed request leaves the shared
        // list as it was.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try{
                    val rows : MutableList<QuickControl> = ArrayList()
                    val list : MutableList<String> = ArrayList()
                    list.clear()
                    // The body is parsed in layers: the body JSON has an "info" string, which
                    // holds "device_bind" and "device_share" strings, and each of those holds a
                    // "list" array, re-parsed from a string at each step.
                    val data = response.body?.bytes()?.let { String(it,Charsets.UTF_8) }
                    val info = JSONObject.parseObject(data).getString("info")
                    val infoobj = JSONObject.parseObject(info)
                    val device_bind_list = infoobj.getString("device_bind")
                    val jsonArray =
                        com.alibaba.fastjson.JSONObject.parseObject(device_bind_list).getJSONArray("list")
                    // The unbraced if covers only the loop, so a missing bound list just skips to
                    // the shared devices.
                    if (jsonArray!=null)
                        for (i in jsonArray.indices) {
                            val jsonObject = jsonArray[i] as com.alibaba.fastjson.JSONObject
                            val network = jsonObject.getString("network")
                            // Devices whose network is "01" or "03" are left out; a device with
                            // "02" or null is kept.
                            if (network.equals("01") || network.equals("03"))
                                continue
                            val deviceId = jsonObject.getString("device_id")
                            val deviceName = jsonObject.getString("device_model_name")
                            val deviceIocn = jsonObject.getString("device_model_icon")

                            list.add(deviceId)
                            // Every new row starts online with switch "255", so both status icons
                            // stay hidden until queryDeviceStatus replaces the row.
                            rows.add(QuickControl(true, "255", deviceId, deviceName, deviceIocn))
                        }

                    val device_share_list =
                        infoobj.getString("device_share")
                    val jsonArray2 =
                        com.alibaba.fastjson.JSONObject.parseObject(device_share_list).getJSONArray("list")
                    //分享
                    if (jsonArray2!=null)
                        // Shared devices follow the same rules and come after the bound ones, so
                        // ids and rows keep the same order.
                        for (i in jsonArray2.indices) {
                            val jsonObject = jsonArray2[i] as com.alibaba.fastjson.JSONObject
                            val network = jsonObject.getString("network")
                            if (network.equals("01") || network.equals("03"))
                                continue
                            val deviceId = jsonObject.getString("device_id")
                            val deviceName = jsonObject.getString("device_model_name")
                            val deviceIocn = jsonObject.getString("device_model_icon")

                            list.add(deviceId)
                            rows.add(
                                QuickControl(
                                    true,
                                    "255",
                                    deviceId,
                                    deviceName,
                                    deviceIocn
                                )
                            )
                        }
                    // The list is replaced only after both arrays parse, so a parse error above
                    // keeps the previous rows.
                    synchronized(Companion) {
                        if (mQuickControlList!=null)
                            mQuickControlList!!.clear()
                        mQuickControlList?.addAll(rows)
                    }
                    // No refresh is sent here; the widget is only notified after the status
                    // response succeeds.
                    queryDeviceStatus(list, context)
                }catch (e: java.lang.Exception){
                }
            }
        })
    }

    fun queryDeviceStatus(list: MutableList<String>?, context: Context) {
        if (list != null) {
            val host = if (Locale.getDefault().language.equals("zh")) {
                widgetHost("https://api-cn.devicecloud.example")
            } else {
                widgetHost("https://api-us.devicecloud.example")
            }

            val url = "$host/api/app/device/states";
            // Status requests time out after 3 seconds to connect and 3 to read.
            val client =
            okhttp3.OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS).build()

            // With an empty id list the URL gets no query, not even the token, and the request is
            // still sent.
            val newUrl = getAppendUrl(url, list)
            val builder = okhttp3.Request.Builder()
            client.newCall(builder.url(newUrl!!).get().build())
                .enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {

                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        try {
                            val data = response.body?.bytes()?.let { String(it,Charsets.UTF_8) }
                            val info = JSONObject.parseObject(data)
                            val ret = info.getString("ret")
                            // Only ret "1" updates rows and refreshes the widget; any other value
                            // leaves the list as getdata built it.
                            if (ret.equals("1")) {
                                val array = info.getJSONArray("info")

                                for (i in array.indices) {
                                    val json = array[i] as com.alibaba.fastjson.JSONObject
                                    val deviceId = json.getString("device_id")
                                    val device_name = json.getString("device_name")
                                    val icon = json.getString("icon")
                                    val state = json.getString("state")


                                    // The state is a nested JSON string; the online flag comes
                                    // from "online" and the switch from key "1".
                                    val objState = JSONObject.parseObject(state)
                                    var online = objState.getBoolean("online")
                                    var switch = objState.getString("1")
                                    synchronized(Companion) {
                                    if (mQuickControlList!=null)
                                        for (x in 0 until mQuickControlList!!.size) {
                                            if (mQuickControlList!![x].deviceID.equals(deviceId)) {
                                                // A missing online flag becomes false, which shows
                                                // the offline marker, and a missing switch becomes
                                                // "0", which shows iv_switch.
                                                if (online==null) online=false
                                                if (switch==null) switch="0"
                                                // The whole row is replaced, taking its name and
                                                // icon from this response instead of the device
                                                // list. The continue only moves on to the next row,
                                                // so every row with the same device id is updated.
                                                mQuickControlList?.set(
                                                    x,
                                                    QuickControl(
                                                        online,
                                                        switch,
                                                        deviceId,
                                                        device_name,
                                                        icon
                                                    )
                                                )
                                                continue
                                            }
                                        }
                                    }
                                }
                                // 刷新列表
                                val appWidgetManager = AppWidgetManager.getInstance(context)
                                // Notifies every instance of QuickControlAppWidget, so each of
                                // them reloads its widget_list collection.
                                val componentName = ComponentName(context, QuickControlAppWidget::class.java)
                                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)



                            }
                        } catch (ignored: java.lang.Exception) {
                        }
                    }

                })
        }
    }

    /**
     * The first id adds "?token=T&device_ids[]=a" and each later id adds "&device_ids[]=b"; for
     * example ids [a, b] give ".../states?token=T&device_ids[]=a&device_ids[]=b".
     */
    fun getAppendUrl(url: String?, list: MutableList<String>): String? {
        var newUrl = url
        if (!list.isEmpty()) {
            val buffer = StringBuffer()
            for (i in list.indices) {
                if (i == 0) buffer.append(
                    "?token=" + SyncLocalDeviceChecker.repository.getToken() + "&device_ids[]=" + list[i]
                ) else buffer.append("&device_ids[]=" + list[i])
            }
            newUrl += buffer
        }
        return newUrl
    }
}
