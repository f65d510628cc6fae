/*
 * Shows a web page inside a fragment through AgentWeb, with an optional header that carries a
 * share or FAQ button. The constructors fill the public fields, onSaveInstanceState writes them to
 * a Bundle, and onLazyLoad reads them back from instanceState when it is present. onLazyLoad then
 * builds the header, creates mAgentWeb, loads url and replaces the WebView settings, clients and
 * key listener. onResume, onPause and onDestroyView forward to mAgentWeb, so they depend on
 * onLazyLoad having assigned it first, because reading an unassigned lateinit throws.
 */
package com.mivirix.app.ui.base

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import app.oupespower.app.R
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.ImageEngineImpl
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.setHeadCommonIvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonAuthFragment
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString

import java.io.File

@LayoutId(R.layout.fragment_base_webview)
class BaseWebViewFragment :BaseFragment{

    /**
     * Set in onResume to the root view's height, or 0 when there is no view.
     */
    private var beforeHeight = 0
    /**
     * Used when the fragment is re-created without arguments; the fields keep their defaults until
     * onLazyLoad restores them from saved state.
     */
    constructor() : super()
    constructor(
        url: String,
        title: String?=null,
        isBackInteceptBackEvent: Boolean=true,
        isShowBar: Boolean = true,// 是否显示头部导航
        isShowRightImage: Boolean = false//是否显示右侧按钮
    ) : super() {
        this.url = url
        this.title = title
        this.isBackInteceptBackEvent = isBackInteceptBackEvent
        this.isShowBar = isShowBar
        this.isShowRightImage = isShowRightImage
    }
    /**
     * Takes the same arguments as the previous constructor plus isFAQImageFrom, which picks the
     * header button.
     */
    constructor(
        url: String,
        title: String?=null,
        isBackInteceptBackEvent: Boolean=true,
        isShowBar: Boolean = true,// 是否显示头部导航
        isShowRightImage: Boolean = false,//是否显示右侧按钮
        isFAQImageFrom: String="1"
    ) : super() {
        this.url = url
        this.title = title
        this.isBackInteceptBackEvent = isBackInteceptBackEvent
        this.isShowBar = isShowBar
        this.isShowRightImage = isShowRightImage
        this.isFAQImageFrom = isFAQImageFrom
    }
    /**
     * Must be set by a constructor or by restored state before onLazyLoad loads it or
     * onSaveInstanceState writes it.
     */
    lateinit var url: String
    private lateinit var mAgentWeb: AgentWeb
    var isShowBar: Boolean = true
    /**
     * Only "2" selects the FAQ icon and FAQ link; any other value selects the share icon, which
     * shares url.
     */
    var isFAQImageFrom: String = "1"
    var title: String? = null
    /**
     * Defaults to false here, while both constructors default it to true; the back-key listener
     * returns it after going back.
     */
    var isBackInteceptBackEvent: Boolean = false
    var isShowRightImage: Boolean = false
    /**
     * The keys must match those read in onLazyLoad; every configurable field is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", url)
        outState.putString("title", title)
        outState.putBoolean("isBackInteceptBackEvent", isBackInteceptBackEvent)
        outState.putBoolean("isShowBar", isShowBar)
        outState.putBoolean("isShowRightImage", isShowRightImage)
        outState.putString("isFAQImageFrom", isFAQImageFrom)
    }

    override fun onLazyLoad() {
        // Saved values override the constructor fields. A missing title becomes "" rather than
        // null, and a missing boolean becomes false, so a bundle without "isShowBar" hides the
        // header.
        instanceState?.let {
            url = it.getString("url", "")
            title = it.getString("title", "")
            isBackInteceptBackEvent = it.getBoolean("isBackInteceptBackEvent")
            isShowBar = it.getBoolean("isShowBar")
            isShowRightImage = it.getBoolean("isShowRightImage")
            isFAQImageFrom = it.getString("isFAQImageFrom", "1")
        }

        // Hiding temple_head_con skips the header setup entirely, so neither button is shown.
        if (!isShowBar) {
            requireView().findViewById<View>(R.id.temple_head_con).visibility = View.GONE
        } else {
            // For example, with isFAQImageFrom "2" and isShowRightImage true, the right icon opens
            // HttpConfig.newFAQUrl. With isShowRightImage false, no icon is passed, but the click
            // handler is still supplied.
            if (isFAQImageFrom == "2") {
                setHeadCommonIvHeadEvent(
                    title,
                    if (isShowRightImage) R.mipmap.title_my_faq_img else null,
                    {
                        skipToWebView(HttpConfig.newFAQUrl, getString(R.string.app_text4033))
                    }
                )
            } else {
                setHeadCommonIvHeadEvent(
                    title,
                    if (isShowRightImage) R.mipmap.icon_share_black else null,
                    {
                        shareToApp(url)
                    }
                )
            }
        }
        // The parent is webview_con at index -1, and the -1 sizes are MATCH_PARENT. The progress
        // bar uses the theme blue at height 2. go(url) starts loading before the settings below
        // are applied.
        mAgentWeb =
            AgentWeb.with(this)
                .setAgentWebParent(requireView().findViewById<ViewGroup>(R.id.webview_con), -1, LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(
                    getResColor(R.color.cozylife_theme_blue_548CFF),
                    2
                )// 设置进度条颜色与高度
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)  // 严格模式 Android 4.2.2 以下会放弃注入对象 ，使用AgentWebView没影响。
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1) // 使用自定义错误页面，需要将布局id传入，取消则不要调用该方法
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)// 不允许打开其他应用
                .interceptUnkownUrl() // 拦截找不到相关页面的Scheme。
                .createAgentWeb()
                .ready()
                .go(url)
        // These settings replace AgentWeb's defaults on the same WebView. LOAD_NO_CACHE fetches
        // every page from the network, and file URLs cannot reach other files or origins.
        mAgentWeb.apply {
            webCreator.webView.settings.apply {
                javaScriptEnabled=true
                cacheMode= WebSettings.LOAD_NO_CACHE
                useWideViewPort=true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                loadsImagesAutomatically = true
                setNeedInitialFocus(true)
                useWideViewPort=true
                loadWithOverviewMode=true
                domStorageEnabled=true
                builtInZoomControls=false
                setSupportZoom(true) // 设置可以支持缩放
                allowFileAccess=true
                allowFileAccessFromFileURLs=false
                allowUniversalAccessFromFileURLs = false
            }
            // This client replaces the one AgentWeb installed, so progress has to be pushed to the
            // indicator by hand in onProgressChanged.
            webCreator.webView.setWebChromeClient(object :WebChromeClient(){
                // Returning true commits this method to answering filePathCallback. onResult
                // passes the chosen files and onCancel passes an empty array, so the page gets a
                // reply either way. selectionMode(1) limits the choice to one item, and
                // maxVideoSelectNum(0) allows no videos.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    PictureSelector.create(this@BaseWebViewFragment)
                        .openGallery(PictureMimeType.ofAll())
                        .isEnableCrop(false)//是否裁剪
                        .freeStyleCropEnabled(true)//裁剪时，是否可以调整
                        .showCropGrid(false)//裁剪时是否显示网格
                        .isCamera(false)
                        .imageEngine(ImageEngineImpl)
                        .isCompress(true)//是否压缩
                        .maxVideoSelectNum(0)//如果forResult，设置视频可选择数量。
                        .isPreviewVideo(false)//是否可预览视频
                        .isGif(false)
                        .selectionMode(1)
                        .forResult(object :
                            OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: MutableList<LocalMedia?>) {
                                result.map {
                                    Uri.fromFile(File(it!!.path))
                                }.toTypedArray().let {
                                    filePathCallback?.onReceiveValue(it)
                                }
                            }
                            override fun onCancel() {
                                filePathCallback?.onReceiveValue(emptyArray())
                            }
                        })
                    return true
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view,newProgress)
                    mAgentWeb.indicatorController.setProgress(newProgress)
                }

                override fun onReceivedTitle(view: WebView, title: String) {
                    super.onReceivedTitle(view, title)
                }
            })
            // This client also replaces AgentWeb's, so onPageStarted has to show the indicator
            // itself before checking the URL.
            webCreator.webView.setWebViewClient(object: WebViewClient(){
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    mAgentWeb.indicatorController.showIndicator()
                    Lg.d("跳转链接:" + url)
                    val parse = Uri.parse(url)
                    parse?.let {
                        // 授权回调链接：带 code 时进入授权页，否则关闭当前页面
                        if(parse.scheme=="exampleapp"&&parse.host=="redirect.example"){
                            if (parse.getQueryParameter("code")!= null) {
                                // finishToActivity for MainActivity runs before skipToFragment.
                                // The new fragment receives the whole redirect URL as the Intent's
                                // data, so the code query parameter stays readable.
                                finishToActivity(MainActivity::class.java,true)
                                skipToFragment(AmazonAuthFragment(Intent().apply {
                                    data = Uri.parse(url)
                                }))
                            }else{
                                activity?.finish()
                            }
                        }

                    }
                }
            })
            // Only a back key-down is handled. If the page has history, it goes back, and
            // isBackInteceptBackEvent decides whether the event is consumed. When that flag is
            // false, the event also reaches other handlers. Without history, the listener returns
            // false.
            webCreator.webView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webCreator.webView.canGoBack()) {
                            webCreator.webView.goBack()
                            return@setOnKeyListener isBackInteceptBackEvent
                        }
                    }
                }
                return@setOnKeyListener false
            }
        }
    }

    /**
     * Sends the given text, which is url here, as text/plain through a chooser titled with
     * app_name. It starts from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     */
    private fun shareToApp(shareContent: String) {
        //创建分享的Intent
        val intent = Intent()
        // 设置分享行为
        intent.action = Intent.ACTION_SEND
        //设置分享内容的类型
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(Intent.EXTRA_TEXT, shareContent)
        intent.type = "text/plain"
        // 创建分享的 Dialog
        CommonInitImpl.context.startActivity(
            Intent.createChooser(intent, getResString(R.string.app_name)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }
    /**
     * The height is read before super.onResume, and the web view resumes after it.
     */
    override fun onResume() {
        beforeHeight = view?.height?:0
        super.onResume()
        mAgentWeb.webLifeCycle.onResume()
    }

    /**
     * The web view pauses before the fragment's own pause.
     */
    override fun onPause() {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    /**
     * The web view is destroyed while the fragment's view still exists, before super tears the
     * view down.
     */
    override fun onDestroyView() {
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroyView()
    }
}
