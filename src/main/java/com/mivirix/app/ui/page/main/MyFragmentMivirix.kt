/*
 * Shows the user's profile page: avatar, nickname and email from the shared main view model, a
 * pull-to-refresh that reloads them, an update marker driven by a version check, a table of
 * voice-assistant entries, and settings rows that open other pages. onLazyLoad builds the
 * assistant table, the status bar, the refresh header and the observer on mainVM.userInfos.
 * onResume then paints cached info or asks mainVM to fetch it. Both paths end in
 * updateUserInfo(info), which writes the widgets.
 */
package com.mivirix.app.ui.page.main

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.gyf.immersionbar.ImmersionBar
import com.mpaas.nebula.adapter.api.MPNebula
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.language.Fragment_language
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.OneRefreshHeader
import com.mivirix.app.ui.page.alert.FeedbackDialog
import com.mivirix.app.ui.page.main.index.IndexFragmentMivirix
import com.mivirix.app.ui.page.other.AboutMivirixFragment
import com.mivirix.app.ui.page.other.NetworkMonitoringFragmentMivirix1
import com.mivirix.app.ui.page.other.UserInfoFragmentMivirix
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleLoginFragment
import com.mivirix.app.ui.page.verify.ContactUrlFragment
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.getResString
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@LayoutId(R.layout.fragment_my_mivirix)
class MyFragmentMivirix : BaseVmFragment() {
    @BindView(R.id.iv_arrow_back )
    lateinit var arrow_back: ImageView
    @BindView(R.id.update_tv)
    lateinit var uiUpdateTv:View
    /**
     * The list is read in cell order by initAiSpeakerTable, so the layout's speaker cells must not
     * outnumber these entries. The third value is the tag that onClickAiSpeaker switches on.
     */
    private val uiSpeakerDatas:MutableList<UiSpeakerPos> = mutableListOf(
        UiSpeakerPos(  R.mipmap.app_my_alexa3, R.string.my_fragment_alexa,0 ),
        UiSpeakerPos(  R.mipmap.app_my_assistant3, R.string.my_fragment_google_assistance ,1),
    )
    /**
     * These lookups use view!!, so each must first be read after the fragment's view exists or it
     * throws; after that the found widget is kept.
     */
    private val uiSpeakerCon by lazy { view!!.findViewById<TableLayout>(R.id.my_speaker_con) }
    private val userName by lazy { view!!.findViewById<TextView>(R.id.my_username) }
    private val userEmail by lazy { view!!.findViewById<TextView>(R.id.user_email) }
    private val userHead by lazy { view!!.findViewById<ImageView>(R.id.my_user_head) }
    private val uiRefresh by lazy { view!!.findViewById<SmartRefreshLayout>(R.id.my_refresh) }

    override fun onLazyLoad() {
        super.onLazyLoad()
        initAiSpeakerTable()
        // Sets light status-bar text and uses the head_full_screen view as the status-bar spacer,
        // through the ImmersionBar library.
        ImmersionBar.with(this).statusBarDarkFont(false).statusBarView(view?.findViewById<View>(R.id.head_full_screen)).init()
        uiRefresh.run {
            val oneRefreshHeader = OneRefreshHeader(this@MyFragmentMivirix.context)
            oneRefreshHeader.setEnableLastTime(false)
            oneRefreshHeader.setProgressResource(R.mipmap.icon_index_loading)
            oneRefreshHeader.setArrowResource(R.mipmap.icon_index_arror)
            setRefreshHeader(oneRefreshHeader)
            setOnRefreshListener {
                // Reloads only when the layout is really in its refreshing state; the end of the
                // refresh is signalled by the second callback in updateUserInfo().
                if ( uiRefresh.isRefreshing) {
                    updateUserInfo()
                }
            }
        }
        // Tied to viewLifecycleOwner, so every new user-info value repaints the header while the
        // view is alive.
        mainVM.userInfos.observe(viewLifecycleOwner){ updateUserInfo(it) }
        rxLifeScope.launch {
            // Suspends until the version request completes. For example, a remote versionCode of
            // 12 against an installed 11 shows the update marker; nothing here hides it again.
            val repository1 = repository.getAppVersionInfo().await()
            if (repository1.versionCode > AppUtils.getAppVersionCode()){uiUpdateTv.visibility =  View.VISIBLE } }
    }

    override fun onResume() {
        super.onResume()
        // A cached value is painted at once with no request; only when mainVM holds nothing is a
        // fetch started.
        if (mainVM.userInfos.value != null){
            updateUserInfo(mainVM.userInfos.value!!)
        }else{
            updateUserInfo()
        }
    }

    private fun updateUserInfo() {
        // The first callback receives the fetched info and paints it. The second finishes a
        // running pull-to-refresh, and its isRefreshing check makes it do nothing when no refresh
        // is in progress.
        mainVM.updateUserInfo({ info ->
            updateUserInfo(info)
        }, {
            if (uiRefresh.isRefreshing)
                uiRefresh.finishRefresh()
        })
    }

    private fun updateUserInfo(info : UserInfoPo){
        userHead.run {
            // Glide is bound to this fragment, so the load is tied to its lifecycle.
            GlideApp.with(this@MyFragmentMivirix).load(info.avatar).into(this)
        }
        userName.text = info.nickname
        // A null or blank email shows the my_fragment_text1 string instead, so the field is never
        // left empty.
        val email = if (info.email.isNullOrBlank()) {
            getString(R.string.my_fragment_text1)
        }else{
            info.email
        }
        userEmail.text = email
    }

    /**
     * 返回
     */
    @PreventQuickOnClick(R.id.iv_arrow_back)
    fun onClickback(){
        // The same back view is also bound through @OnClick in onClickToMy, which opens the same
        // page.
        skipToFragment(IndexFragmentMivirix()  )
    }

    @PreventQuickOnClick(R.id.my_user_head)
    fun onClickHead(){
        skipToFragment(UserInfoFragmentMivirix() )
    }
    @PreventQuickOnClick(R.id.language_picker)
    fun onClickLanguage(){
        skipToFragment(Fragment_language() )
    }
    @PreventQuickOnClick(R.id.net_diagnosis)
    fun onClickNetDiagnosis(){
        skipToFragment(NetworkMonitoringFragmentMivirix1() )
    }
    /**
     * 联系我们
     */
    @PreventQuickOnClick(R.id.about_setting_layout_tv1)
    fun onClickMyContact(){
        skipToFragment(ContactUrlFragment())
    }
    /**
     * 帮助
     */
    @PreventQuickOnClick(R.id.about_setting_layout_tv2)
    fun onClickMyHelp(){
        // Opens the help URL in the in-app web view, with the app_help string as the title.
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    /**
     * 更新
     */
    @PreventQuickOnClick(R.id.about_setting_layout_tv4)
    fun onClickMyUpdates(){
        // Starts an mPaaS Nebula mini app by its id, with null start parameters.
        MPNebula.startApp("YOUR_MINI_APP_ID", null)
    }

    /**
     * 评价
     */
    @PreventQuickOnClick(R.id.about_setting_layout_tv3)
    fun onClickMyRate(){
        MyRate()
    }
    /**
     * 关于
     */
    @PreventQuickOnClick(R.id.about_setting_layout_tv5)
    fun onClickMyAbout(){
        skipToFragment(AboutMivirixFragment() )
    }

    private fun initAiSpeakerTable() {
        // k counts cells across all rows, so the data index keeps running from row to row. For one
        // row of two cells, the first cell gets entry 0 (Alexa) and the second gets entry 1
        // (Assistant). Children that are not TableRow are skipped and do not move k.
        val childCount = uiSpeakerCon.childCount
        var k = 0
        if (childCount >0) {
            for (i in 0 until childCount)  {
                val childAt = uiSpeakerCon.getChildAt(i )
                if (childAt is TableRow) {
                    val children = childAt .children
                    children.forEach { it ->
                        val AiSpeakerPo = uiSpeakerDatas[k]
                        GlideApp.with(uiSpeakerCon).load(AiSpeakerPo.imageRes).into(it.findViewById<ImageView>(R.id.speaker_image)   )
                        it.findViewById<TextView>(R.id.speaker_name).setText(AiSpeakerPo.nameRes)
                        // The listener captures this cell's own entry, so each cell keeps its own
                        // branch after the loop ends.
                        it.setOnClickListener { onClickAiSpeaker(AiSpeakerPo) }
                        k++
                    }
                }
            }
        }
    }

    private fun onClickAiSpeaker(speakerPo : UiSpeakerPos){
        // With no user info loaded, tags 0 and 1 open the login flow. Only an account already
        // linked opens the bind-success page.
        when(speakerPo.tag){
            0  -> {
                val userInfoPo = mainVM.userInfos.value
                if (userInfoPo == null ) {
                    skipToFragment(AmazonLoginFragment() )
                }else if (userInfoPo.isLinkAlexa()){
                    skipToFragment(AmazonBindSuccessFragment() )
                }else{
                    skipToFragment(AmazonLoginFragment() )
                }
            }
            1 -> {
                val userInfoPo = mainVM.userInfos.value
                if (userInfoPo == null ) {
                    skipToFragment(GoogleLoginFragment() )
                // client "10" marks a linked Google Assistant account
                }else if (userInfoPo.linkedOauthClient.contains("10")){
                    skipToFragment(GoogleBindSuccessFragment() )
                }else{
                    skipToFragment(GoogleLoginFragment() )
                }
            }
            // Tags 2 to 7 open a fixed URL from HttpConfig, titled with the entry's own name
            // string.
            2 -> skipToWebView( HttpConfig.tiaoMaoAiUrl , getResString( speakerPo.nameRes ))
            3 -> skipToWebView( HttpConfig.xiaoMiAiUrl , getResString( speakerPo.nameRes ))
            4 -> skipToWebView( HttpConfig.baiDuAiUrl , getResString( speakerPo.nameRes ))
            5 -> skipToWebView( HttpConfig.alice , getResString( speakerPo.nameRes ))
            6 -> skipToWebView( HttpConfig.hass , getResString( speakerPo.nameRes ))
            7 -> skipToWebView( HttpConfig.smartthings , getResString( speakerPo.nameRes ))
        }
    }

    private fun MyRate(){
        // The first callback opens the feedback URL in the web view. The second sends the user to
        // the store listing for this package.
        FeedbackDialog(context,{ skipToWebView( HttpConfig.feedBackUrl , getString( R.string.app_help)) },{
            val intent1 = Intent(Intent.ACTION_VIEW)
            // Tries the market: scheme first. resolveActivity checks that some app can handle it,
            // and if none can, the Play Store web URL is tried. If neither resolves, nothing is
            // started.
            intent1.data = Uri.parse("market://details?id=${AppUtils.getPackageName()}")
            var packageManager = AppUtils.packageManager

            if(intent1.resolveActivity(packageManager) != null){
                this@MyFragmentMivirix.startActivity(intent1)
            }else{
                intent1.data = Uri.parse("https://play.google.com/store/apps/details?id=${AppUtils.getPackageName()}")
                if (intent1.resolveActivity(packageManager) != null)  startActivity(intent1)
            }
        }).showPopupWindow()
    }

    private fun onClickstartGooglepaly(){
        val intent1 = Intent(Intent.ACTION_VIEW)
        // Opens the Play Store home page with ACTION_VIEW.
        intent1.data = Uri.parse("https://play.google.com")
             startActivity(intent1)

    }

    @OnClick(R.id.iv_arrow_back)
    fun onClickToMy(){
        skipToFragment(IndexFragmentMivirix()  )
    }

}
