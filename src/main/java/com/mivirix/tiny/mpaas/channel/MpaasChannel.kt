/*
 * Base H5 plugin that opens mPaaS mini programs and sends messages to them. The open overloads
 * first make sure the Quinoxless container is up. They then install a view provider whose title
 * view is cached weakly in titleViewWrf. Next they either launch a debug QR uri, or check the
 * local install, download and install the app, and start it through openTiny while reporting
 * progress to the caller. close reaches the cached title view through getCacheCustomTitleNav, and
 * the lifecycle hooks wired in onInitialize clear that cache on destroy.
 */
package com.mivirix.tiny.mpaas.channel

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5CoreNode
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.alipay.mobile.h5container.api.H5Plugin
import com.alipay.mobile.h5container.service.H5Service
import com.alipay.mobile.nebula.appcenter.download.H5DownloadRequest
import com.alipay.mobile.nebula.provider.H5ViewProvider
import com.alipay.mobile.nebula.view.H5NavMenuView
import com.alipay.mobile.nebula.view.H5PullHeaderView
import com.alipay.mobile.nebula.view.H5TitleView
import com.alipay.mobile.nebula.view.H5WebContentView
import com.mpaas.framework.adapter.api.MPFramework
import com.mpaas.mas.adapter.api.MPLogger
import com.mpaas.nebula.adapter.api.MPNebula
import com.mpaas.nebula.adapter.api.MPTinyHelper
import com.mpaas.nebula.adapter.api.MpaasNebulaDownloadCallback
import com.mpaas.nebula.adapter.api.MpaasNebulaInstallCallback
import com.mpaas.nebula.adapter.api.MpaasNebulaUpdateCallback
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.tryCatch
import com.mivirix.tiny.init.TinyInitImpl
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.view.load.BaseMPTinyBaseIntermediateLoadingView
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView
import com.mivirix.tiny.mpaas.view.nav.TinyNavigationBar
import java.lang.ref.WeakReference

abstract class MpaasChannel : H5Plugin {

    /**
     * 小程序映射到H5的标题栏
     */
    private var titleViewWrf: WeakReference<H5TitleView>? = null


    /**
     * 向小程序发送消息
     * @param jsonObject 原生向小程序发送的消息
     * @param action 定义的通道事件
     */
    fun sendMessageToTiny(jsonObject: JSONObject, action: String = "getDeviceData") {
        // Messages go only to the top H5 page. When no page is showing, the call returns without
        // sending or reporting anything.
        val h5Page = MPFramework.getExternalService<H5Service>(H5Service::class.java.name).topH5Page?:return
        h5Page.bridge.sendDataWarpToWeb(action, jsonObject, null)
    }

    /**
     * 向小程序发送消息
     * @param json 原生向小程序发送的消息（JSON 字符串）
     * @param action 定义的通道事件
     */
    fun sendMessageToTiny(json: String, action: String = "getDeviceData") {
        // Parse errors from fastjson are not caught here and reach the caller.
        val jsonObject = JSON.parseObject(json)
        sendMessageToTiny(jsonObject, action)
    }

    fun open(
        appId: String,
        params: Map<String, String>,
        userId: String,
        customTitleView: H5TitleView? = null,
        openProgressCallback: (progress: Int, state: TinyOpenState) -> Unit = { _: Int, _: TinyOpenState -> }
    ) {
        // Joins pairs in the map's iteration order: {a=1, b=2} gives a=1&b=2&, then the trailing &
        // is dropped to yield a=1&b=2. An empty map gives an empty query, and keys and values are
        // appended as given.
        val sb = StringBuffer()
        params.forEach {
            sb.append("${it.key}=${it.value}&")
        }
        val query = sb.removeSuffix("&").toString()
        open(appId, query, userId, customTitleView, openProgressCallback)
    }

    /**
     * 关闭打开的小程序
     */
    fun close() {
        // Acts only when the cached bar is still alive and is a BaseAbsTitleView; otherwise
        // nothing happens.
        getCacheCustomTitleNav()?.close()
    }

    /**
     * 打开小程序，queryParams 为拼接好的查询参数
     */
    fun open(
        appId: String,
        queryParams: String,
        userId: String,
        customTitleView: H5TitleView? = null,
        openProgressCallback: (progress: Int, state: TinyOpenState) -> Unit = { _: Int, _: TinyOpenState -> }
    ) {
        //初始化 quinoxless 容器
        if (!QuinoxlessFramework.initSuccess()) {
            // Init exceptions are swallowed by tryCatch, so the second initSuccess check decides.
            // If the container is still not ready, open returns without calling the progress
            // callback.
            tryCatch {
                QuinoxlessFramework.init()
            }
            if (!QuinoxlessFramework.initSuccess()) return
        }
        val provider = object : H5ViewProvider {
            override fun createTitleView(context: Context): H5TitleView {
                // A caller's view wins over the default. Every creation overwrites the cached
                // reference, so close acts on the most recently built bar.
                val titleNav = customTitleView ?: getCustomTitleNav()
                titleViewWrf = WeakReference(titleNav)
                return titleNav
            }

            // Only the title view is customized here; the other three factory methods return null.
            override fun createNavMenu(): H5NavMenuView? {
                return null
            }

            override fun createPullHeaderView(
                context: Context,
                viewGroup: ViewGroup
            ): H5PullHeaderView? {
                return null
            }

            override fun createWebContentView(context: Context): H5WebContentView? {
                return null
            }
        }
        // Set before either launch path below, so the page this call opens builds its title view
        // through this provider.
        MPNebula.setCustomViewProvider(provider)
        val bundle = Bundle()
        // The query string and the animation flag travel in this bundle to startApp or
        // launchIdeQRCode.
        bundle.putString("query", queryParams)
        //进入小程序播放动画
        bundle.putBoolean("needAnimInTiny", true)
        // Debug mode needs both the flag and a uri. It launches from the uri and skips the install
        // check, download, progress callbacks and updateAllApp.
        if (MpaasApi.isTinyDebug && MpaasApi.tinyDebugUri != null) {
            MPTinyHelper.getInstance().run {
                setTinyAppVHost("tinyapp.example")
                //记录 userId
                MPLogger.setUserId("tinydebug")
                //通过二维码打开小程序
                launchIdeQRCode(MpaasApi.tinyDebugUri, bundle)
            }
        } else {
            //设置自定义的自己的加载信息栏
            MPTinyHelper.getInstance().setLoadingViewClass(getLoadTinyViewClass())
            // If h5AppProvider is null the whole block is skipped and nothing is opened or
            // downloaded, though updateAllApp below still runs.
            MpaasApi.h5AppProvider?.run {
                // A non-blank, installed version opens at once with progress 100, and openTiny's
                // Unit result keeps the elvis from firing. A null or blank version, or one not
                // installed, falls through to the download branch.
                getVersion(appId)?.takeIf { it.isNotBlank() }?.run {
                    //判断本地是否已安装该版本
                    if (isInstalled(appId, getVersion(appId))) {
                        //执行点：检查本地文件完成
                        openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                        openTiny(userId, appId, bundle)
                    } else {
                        // Returning null here sends control into the elvis download branch.
                        null
                    }
                } ?: run {
                    //请求更新指定小程序
                    openProgressCallback.invoke(0, TinyOpenState.REQUEST_UPDATEING)
                    // Progress reported to the caller is 0 on request, 50 after download, 90 while
                    // installing, 100 on success, and 0 with DOWLOAD_FAIL on failure. Raw download
                    // percentages are only logged.
                    MPNebula.downloadApp(appId, object : MpaasNebulaDownloadCallback() {
                        // Called when the package is already present locally; it goes straight to
                        // install, the same steps as onFinish.
                        override fun onAppHasDownloaded(appId: String?, version: String?) {
                            super.onAppHasDownloaded(appId, version)
                            Lg.d("小程序:onAppHasDownloaded $appId,$version")
                            openProgressCallback.invoke(50, TinyOpenState.DOWLOAD_SUCCESS)
                            //执行点：安装小程序
                            openProgressCallback.invoke(90, TinyOpenState.INSTALLING)
                            // Install starts only after a download callback fires, and the install
                            // callbacks below are what finally start the app.
                            MPNebula.installApp(appId, object : MpaasNebulaInstallCallback() {
                                override fun onAppHasInstalled(appId: String?, version: String?) {
                                    super.onAppHasInstalled(appId, version)
                                    Lg.d("小程序:onAppHasInstalled $appId,$version")
                                    //执行点：小程序启动成功
                                    openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                    openTiny(userId, appId, bundle)
                                }

                                // Reports INSTALL_SUCCESS and opens only when success is true;
                                // otherwise reports DOWLOAD_FAIL and does not open.
                                override fun onResult(success: Boolean, isPatch: Boolean) {
                                    super.onResult(success, isPatch)
                                    Lg.d("小程序:onResult success:${success},isPatch:$isPatch")
                                    if (!success) {
                                        openProgressCallback.invoke(0, TinyOpenState.DOWLOAD_FAIL)
                                        return
                                    }
                                    //执行点：小程序启动成功
                                    openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                    openTiny(userId, appId, bundle)
                                }
                            })
                        }

                        // Fires when a fresh download completes; from here the steps match
                        // onAppHasDownloaded.
                        override fun onFinish(h5DownloadRequest: H5DownloadRequest?, savePath: String?) {
                            super.onFinish(h5DownloadRequest, savePath)
                            Lg.d("小程序:onFinish $savePath")
                            openProgressCallback.invoke(50, TinyOpenState.DOWLOAD_SUCCESS)
                            //执行点：安装小程序
                            openProgressCallback.invoke(90, TinyOpenState.INSTALLING)
                            MPNebula.installApp(appId, object : MpaasNebulaInstallCallback() {
                                override fun onAppHasInstalled(appId: String?, version: String?) {
                                    super.onAppHasInstalled(appId, version)
                                    Lg.d("小程序:onAppHasInstalled $appId,$version")
                                    //执行点：小程序启动成功
                                    openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                    openTiny(userId, appId, bundle)
                                }

                                override fun onResult(success: Boolean, isPatch: Boolean) {
                                    super.onResult(success, isPatch)
                                    Lg.d("小程序:onResult success:${success},isPatch:$isPatch")
                                    if (!success) {
                                        openProgressCallback.invoke(0, TinyOpenState.DOWLOAD_FAIL)
                                        return
                                    }
                                    //执行点：小程序启动成功
                                    openProgressCallback.invoke(100, TinyOpenState.INSTALL_SUCCESS)
                                    openTiny(userId, appId, bundle)
                                }
                            })
                        }

                        override fun onProgress(h5DownloadRequest: H5DownloadRequest?, progress: Int) {
                            super.onProgress(h5DownloadRequest, progress)
                            Lg.d("小程序:onProgress $progress")
                        }

                        override fun onFailed(
                            h5DownloadRequest: H5DownloadRequest?,
                            errorCode: Int,
                            errorMsg: String?
                        ) {
                            super.onFailed(h5DownloadRequest, errorCode, errorMsg)
                            // The flow stops here, and no install or open follows.
                            openProgressCallback.invoke(0, TinyOpenState.DOWLOAD_FAIL)
                            Lg.d("小程序:面板 下载失败")
                        }
                    })
                }
            }
            //更新所有已下载的小程序
            MPNebula.updateAllApp(object : MpaasNebulaUpdateCallback() {
                // Runs on every non-debug open, whichever branch was taken above, and only logs
                // its result.
                override fun onResult(success: Boolean, isLimit: Boolean) {
                    super.onResult(success, isLimit)
                    Lg.d("请求更新所有小程序:success->$success isLimit->$isLimit")
                }
            }, false)
        }
    }


    /**
     * Starts the app with the prepared bundle, then records userId for logging. appId is nullable
     * here and is passed to startApp as is.
     */
    internal fun openTiny(userId: String,
                          appId: String?,
                          bundle: Bundle) {
        //通过 appId 打开小程序
        MPNebula.startApp(appId, bundle)
        //记录 userId
        MPLogger.setUserId(userId)
    }


    override fun onPrepare(filter: H5EventFilter?) {

    }

    /**
     * Guards onInitialize so the observer and onCreate run once per channel instance, even if the
     * container initializes the plugin again.
     */
    private var isInitLifecycleCallback = false

    override fun onInitialize(coreNode: H5CoreNode?) {
        if (!isInitLifecycleCallback) {
            isInitLifecycleCallback = true
            // Only the activity on top when the plugin initializes is observed. If it is not a
            // LifecycleOwner, no lifecycle hooks are wired, but onCreate still runs.
            val topActivity = ActivityUtils.getTopActivity()
            if (topActivity is LifecycleOwner) {
                topActivity.lifecycle.addObserver(LifecycleEventObserver { source, event ->
                    when (event) {
                        Lifecycle.Event.ON_DESTROY -> {
                            onDestory()
                        }
                        Lifecycle.Event.ON_STOP -> {
                            onStop()
                        }
                        Lifecycle.Event.ON_RESUME -> {
                            onResume()
                        }
                        else -> {
                        }
                    }
                })
            }
            onCreate()
        }
    }

    open fun onCreate() {

    }

    open fun onResume() {

    }

    open fun onDestory() {
        // After this, close and getCacheCustomTitleNav find nothing, so overrides should call
        // super to keep that behavior.
        titleViewWrf?.clear()
    }

    open fun onStop() {

    }

    protected fun getCacheCustomTitleNav(): BaseAbsTitleView? {
        // Returns null when nothing was cached, when the view was collected, or when the cached
        // view is another H5TitleView type passed in as customTitleView.
        return titleViewWrf?.get()?.takeIf { it is BaseAbsTitleView } as? BaseAbsTitleView
    }

    open fun getCustomTitleNav(): BaseAbsTitleView {
        // Default bar, built from the context held by TinyInitImpl.
        return TinyNavigationBar(TinyInitImpl.context)
    }

    open fun getLoadTinyViewClass(): Class<BaseMPTinyBaseIntermediateLoadingView> {
        // Handed to MPTinyHelper as the loading view class on each non-debug open.
        return BaseMPTinyBaseIntermediateLoadingView::class.java
    }

    override fun onRelease() {

    }

    override fun handleEvent(event: H5Event?, context: H5BridgeContext?): Boolean {
        // Returning false here and in interceptEvent claims no bridge event.
        return false
    }

    abstract fun onAcceptMessageFromTiny(event: H5Event, context: H5BridgeContext): JSONObject

    override fun interceptEvent(event: H5Event?, context: H5BridgeContext?): Boolean {
        return false
    }

    companion object {
        /**
         * 发送给设备命令
         */
        val SEND_CMD = "sendCmd"


        /**
         * 修改小程序标题的颜色
         */
        val SET_COLOR = "SetColor"

        /**
         * 发送给小程序的蓝牙数据
         */
        val SEND_BLE = "sendMpaasBle"
        /**
         * 发送给小程序讯息，字符串形式
         */
        val SEND_TOWEB = "toWeb"

        /**
         * 原生调用 js 的蓝牙事件
         */
        val BLE_NATIVETOJS_CALLJSMPAASBLE = "callJsMpaasBle"
    }
}
