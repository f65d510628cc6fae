/*
 * Drives a home-screen widget that lists device groups and switches a group on or off from its
 * row. updateAppWidget binds the list to GroupQuickControlServer and sets a broadcast template, so
 * row taps come back to onReceive as "clickAction". The rows live in the shared mList: getdata
 * clears and refills it from a GET of the group list, and a tap sends a POST control request and
 * patches the matching row after a success answer. Both network calls are asynchronous, so each
 * callback ends by calling notifyAppWidgetViewDataChanged for every widget of this provider, and
 * stored group properties keep the on/off value between fetches.
 */
package com.mivirix.app.ui.appWidget.group

import com.mivirix.app.ui.appWidget.widgetHost
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.check.SyncLocalDeviceChecker
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.getToken
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.ui.appWidget.device.QuickControl
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlFactory.Companion.mList
import com.tencent.mmkv.MMKV

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Implementation of App Widget functionality.
 */
class GroupQuickControlAppWidget : AppWidgetProvider() {
    /**
     * Id from the last updateAppWidget call on this instance; onReceive puts it into its own click
     * template, so it stays 0 unless updateAppWidget ran on the same instance first.
     */
    var appWidgetId = 0
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each placed widget gets its own adapter and click template, keyed by its id.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Builds the views for one widget, then either refetches the rows (isLoad true, with a token)
     * or empties mList, and asks every widget of this provider to reload its list.
     */
    fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, isLoad:Boolean = false
    ) {
        this.appWidgetId = appWidgetId
        val myAppWidget = ComponentName(context, GroupQuickControlAppWidget::class.java)
        val views = RemoteViews(context.packageName, R.layout.quick_contro_groupl_widget)

        //设置 listview 的适配器 进行映射
        //必须设计一个唯一标识
        val tintent = Intent(context, GroupQuickControlServer::class.java)
        // The extra alone would not tell the widgets apart, because Intent.filterEquals ignores
        // extras.
        tintent.putExtra("appWidgetId", appWidgetId)
        // Copying the intent's own URI form, which includes the id extra, into its data makes each
        // widget's adapter intent distinct, so the system does not hand one shared adapter to all
        // widgets.
        tintent.setData(Uri.parse(tintent.toUri(Intent.URI_INTENT_SCHEME)))
        views.setRemoteAdapter(R.id.widget_list, tintent)

        //Intent模板
        //pendingIntent基于广播发送
        val clickIntent = Intent(context, GroupQuickControlAppWidget::class.java)
        // onReceive matches on this action; the deviceID and switch extras it reads come from the
        // tapped row's fill-in intent, merged into this template.
        clickIntent.action = "clickAction"
        clickIntent.putExtra("appWidgetId", appWidgetId)
        clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
        // From API 31 a PendingIntent must state its mutability, and it must be mutable here so
        // the row's fill-in extras can be merged in; request code 0 with FLAG_UPDATE_CURRENT means
        // later calls replace the extras of the same PendingIntent.
        views.setPendingIntentTemplate(
            R.id.widget_list,
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.getBroadcast(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ) else PendingIntent.getBroadcast(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        val repository = SyncLocalDeviceChecker.repository
        // Without a token no request can succeed, so the list is emptied and redrawn blank.
        if (repository.getToken().isBlank()) {
            if (mList != null) {
                mList!!.clear()
            }
            val appwidgetManager = AppWidgetManager.getInstance(context)
            appwidgetManager.notifyAppWidgetViewDataChanged(
                appwidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        GroupQuickControlAppWidget::class.java
                    )
                ), R.id.widget_list
            )
        } else {
            if (isLoad){
                // getdata only enqueues the request, so the notify below runs before the rows
                // arrive; getdata's finally block notifies again once they are in.
                getdata(context)
            }else if (mList != null) {
                // Without isLoad the rows are dropped rather than kept, leaving the list empty
                // until a later fetch.
                mList!!.clear()
            }
            val appwidgetManager = AppWidgetManager.getInstance(context)
            appwidgetManager.notifyAppWidgetViewDataChanged(
                appwidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        GroupQuickControlAppWidget::class.java
                    )
                ), R.id.widget_list
            )
        }
        // The views are pushed last, after the adapter and click template are both set.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onEnabled(context: Context) {

        // getRootDir is null until MMKV has been initialized, so this runs the initialization only
        // once per process.
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context)
        }

    }

    override fun onDisabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // super dispatches the standard widget broadcasts, so onUpdate and the other callbacks run
        // before the code below.
        super.onReceive(context, intent)

        // When mList exists but is empty, a fetch is started and the thread waits 500 ms to give
        // it time; the wait does not guarantee the answer has arrived, and a null mList skips
        // both.
        val size = mList?.size
        if (size != null) {
            if (size == 0) {
                getdata(context!!)
                Thread.sleep(500)
            }
        }
        val packageName = context!!.packageName
        val views = RemoteViews(packageName, R.layout.quick_control_widget)
        //Intent模板
        //pendingIntent基于广播发送
        val clickIntent = Intent(context, GroupQuickControlAppWidget::class.java)
        clickIntent.action = "clickAction"
        clickIntent.putExtra("appWidgetId", appWidgetId)
        clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setPendingIntentTemplate(
            R.id.widget_list,
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.getBroadcast(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ) else PendingIntent.getBroadcast(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        val action = intent.action
        // Only "clickAction" is handled here; every other action has already been handled by
        // super.onReceive.
        when (action) {

            "clickAction" -> {
                val dID = intent.getStringExtra("deviceID")
                val swit = intent.getStringExtra("switch")
                var switchoo: JSONObject
                var sws: String
                // Toggles against the row's current state: "0" (off) sends 255, while any other
                // value or a missing extra sends 0, so a row showing "255" sends {"1":0} and sws
                // "0".
                if (swit == null) {
                    sws = "0"
                    switchoo = JSONObject().apply { put("1", 0) }
                } else if (swit.equals("0")) {
                    sws = "255"
                    switchoo = JSONObject().apply { put("1", 255) }
                } else {
                    switchoo = JSONObject().apply { put("1", 0) }
                    sws = "0"
                }
                // The non-null assertion holds because this literal is a valid media type.
                val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()!!
                val body: RequestBody
                // The payload object goes in as nested JSON, so the body reads like
                // {"token":…,"type":"device_group","target_id":dID,"payload":{"1":255}}.
                val parameters =
                    JSONObject().apply {
                        put("token", SyncLocalDeviceChecker.repository.getToken())
                        put("type", "device_group")
                        put("target_id", dID)
                        put("payload", switchoo)
                    }
                body = RequestBody.create(JSON, parameters.toJSONString())
                val url: String
                // The host depends only on the default locale's language: "zh" selects the cn
                // address, every other language the us one, and each is passed through widgetHost.
                if (Locale.getDefault().language == "zh") {
                    url = widgetHost("https://api-cn.iotcloud.example")
                } else {
                    url = widgetHost("https://api-us.iotcloud.example")
                }
                val client = OkHttpClient()
                val request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url(url + "/api/app/control/execution")
                    .post(body)
                    .build()

                // enqueue returns at once, so onReceive finishes before the answer; the callback
                // below does the list and storage work.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {

                    }

                    // Runs on an OkHttp worker thread, and only an answer with ret "1" changes the
                    // list and storage. onFailure is empty, so a request that never arrives leaves
                    // the list and storage as they were.
                    override fun onResponse(call: Call, response: Response) {
                        // response.use closes the body in every case; a missing body, text that is
                        // not JSON or a parse exception all give ret null.
                        val ret = try {
                            response.use { JSONObject.parseObject(it.body?.string())?.getString("ret") }
                        } catch (e: Exception) {
                            null
                        }
                        if (ret != "1") return
                        // Walks indices 0 through lastIndex and replaces every row whose deviceID
                        // equals dID with a new QuickControl that keeps its name and icon but
                        // carries sws as its state.
                        val lastIndex = mList!!.size - 1
                        if (lastIndex >= 0) {
                            var i = 0
                            while (true) {
                                val index = i
                                i += 1
                                if (mList!![index]?.deviceID.equals(dID)) {
                                    mList!!.set(
                                        index,
                                        QuickControl(
                                            true,
                                            sws,
                                            dID,
                                            mList!![index].name,
                                            mList!![index].ioca
                                        )
                                    )
                                }
                                // The loop only exits through this check, after the last index has
                                // been handled.
                                if (i > lastIndex) {
                                    break
                                }
                            }
                        }
                        //同步本地存储的开关状态
                        if (dID != null) {
                            val repository = Repository.getGlobalRepository()
                            val deviceProperty = repository.getGroupDeviceProperty(dID)
                            // sws is only ever "0" or "255", so toInt cannot fail here.
                            deviceProperty.put("1", sws.toInt())
                            repository.setGroupDeviceProperty(dID, deviceProperty)
                        }

                        // Redraws the per-device widget too, through a fresh
                        // QuickControlAppWidget, passing widget id 0 and isLoad true.
                        val appWidgetManagers =
                            AppWidgetManager.getInstance(context)
                        val quickControlAppWidget: QuickControlAppWidget
                        quickControlAppWidget = QuickControlAppWidget()
                        quickControlAppWidget.updateAppWidget(
                            context,
                            appWidgetManagers,
                            0,
                            true
                        )

                        //刷新后，通知
                        val intent = Intent()
                        // The "refresh" broadcast carries an empty string as its appWidgetId
                        // extra, not an int.
                        intent.putExtra("appWidgetId", "")
                        intent.action = "refresh"
                        context.sendBroadcast(intent)
                        val appwidgetManager = AppWidgetManager.getInstance(context)
                        // Reloads the list of every widget of this provider so the changed row
                        // shows its new state.
                        appwidgetManager.notifyAppWidgetViewDataChanged(
                            appwidgetManager.getAppWidgetIds(
                                ComponentName(
                                    context,
                                    GroupQuickControlAppWidget::class.java
                                )
                            ), R.id.widget_list
                        )
                    }
                })
            }

        }
    }

    /**
     * Fetches the group list for the current token and rebuilds mList from it: bound groups first,
     * then shared ones, skipping any with network "01" or "03".
     */
    fun getdata(context: Context) {
        val url: String
        if (Locale.getDefault().language == "zh") {
            url = widgetHost("https://api-cn.iotcloud.example")
        } else {
            url = widgetHost("https://api-us.iotcloud.example")
        }
        OkHttpClient().newCall(
            Request.Builder()
                .url(url + "/api/app/device_with_group/list?token=" + SyncLocalDeviceChecker.repository.getToken())
                .get().build()
        )
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                @SuppressLint("SuspiciousIndentation")
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // The list is emptied before parsing, so a failed or malformed answer
                        // leaves no rows.
                        if (mList != null) mList!!.clear()
                        // String(bytes) decodes with the platform default charset.
                        val string = response.body?.bytes()
                        if (string != null) {
                            val s = String(string)
                            val jsonObject = JSONObject.parseObject(s)
                            // Each level is read with getString and parsed again, so nested
                            // objects are handled through their JSON text: info, then
                            // device_group_bind, then its "list" array.
                            val infoString = jsonObject.getString("info")
                            val subJson = JSONObject.parseObject(infoString)
                            val list = subJson.getString("device_group_bind")
                            val obj = JSONObject.parseObject(list)
                            val array = obj.getJSONArray("list")
                            if (array != null) {
                                // An empty or missing array adds nothing and parsing moves on to
                                // the shared groups.
                                val lastIndex = array.size - 1
                                if (lastIndex >= 0) {
                                    var i = 0
                                    while (true) {
                                        val index = i
                                        i += 1
                                        val jsonObjectt = array[index] as JSONObject
                                        val network = jsonObjectt.getString("network")
                                        // 排除 01 和 03 网络的设备
                                        if (!network.equals("01") && !network.equals("03")) {
                                            val deviceID = jsonObjectt.getString("device_group_id")
                                            val name = jsonObjectt.getString("device_group_name")
                                            val ioca = jsonObjectt.getString("device_model_icon")
                                            val repository = Repository.getGlobalRepository()
                                            val deviceProperty = repository.getGroupDeviceProperty(
                                                deviceID
                                            )
                                            if (deviceProperty != null) {
                                                // The row's on/off state comes from stored property
                                                // "1", not from this answer, so a group with no
                                                // stored value under "1" shows a null state.
                                                val prooo = deviceProperty.getString("1")
                                                // Rows are only added when mList exists; a null
                                                // mList is never created here.
                                                if (mList != null) {
                                                    mList!!.add(
                                                        QuickControl(
                                                            true,
                                                            prooo,
                                                            deviceID,
                                                            name,
                                                            ioca
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                        if (i > lastIndex) {
                                            break
                                        }
                                    }
                                }
                            }
                            // Shared groups are parsed the same way as bound ones and appended
                            // after them.
                            val share = subJson.getString("device_group_share")
                            JSONObject.parseObject(share)
                                .getJSONArray("list")
                                .also { list ->
                                    if (list != null) {
                                        val lastIndex = list.size - 1
                                        if (lastIndex < 0) {
                                            // This returns from onResponse itself; the bound rows
                                            // already added stay, and the finally block still
                                            // notifies.
                                            return
                                        }

                                        var i = 0
                                        while (true) {
                                            val index = i
                                            i += 1
                                            val jsonObjectt = list[index] as JSONObject
                                            val network = jsonObjectt.getString("network")
                                            // The end check is repeated before continue because
                                            // the loop can only stop at one of these breaks, so a
                                            // skipped last entry must still end it.
                                            if (network.equals("01") || network.equals("03")) {
                                                if (i > lastIndex) {
                                                    break
                                                }
                                                continue
                                            }
                                            val deviceID = jsonObjectt.getString("device_group_id")
                                            val name = jsonObjectt.getString("device_group_name")
                                            val ioca = jsonObjectt.getString("device_model_icon")
                                            val repository = Repository.getGlobalRepository()
                                            val deviceProperty = repository.getGroupDeviceProperty(
                                                deviceID
                                            )
                                            if (deviceProperty != null) {
                                                val prooo = deviceProperty.getString("1")
                                                // The safe call adds nothing when mList is null.
                                                mList?.add(
                                                    QuickControl(
                                                        true,
                                                        prooo,
                                                        deviceID,
                                                        name,
                                                        ioca
                                                    )
                                                )
                                            }
                                            if (i > lastIndex) {
                                                break
                                            }
                                        }
                                    }
                                }
                        }
                    } catch (e: Exception) {
                    } finally {
                        // Redraws the lists once the rows are in (also after the early return).
                        val manager = AppWidgetManager.getInstance(context)
                        manager.notifyAppWidgetViewDataChanged(
                            manager.getAppWidgetIds(ComponentName(context, GroupQuickControlAppWidget::class.java)), R.id.widget_list
                        )
                    }
                }
            })
    }
}
