/*
 * Runs the account page: it fills a table of integration tiles from uiSpeakerDatas, shows the
 * user's avatar, nickname and email, and sends taps to other fragments or web pages. onLazyLoad
 * builds the tiles, sets up pull-to-refresh and observes mainVM.userInfos. onResume either renders
 * the cached user info or asks mainVM to load it. Every path ends in updateUserInfo(UserInfoPo),
 * so the LiveData observer, the resume path and the refresh path all render through one method.
 */
package com.mivirix.app.ui.page.main

import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.view.children

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.OnClicks
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.OneRefreshHeader
import com.mivirix.app.ui.page.other.AboutFragment
import com.mivirix.app.ui.page.other.SettingFragment
import com.mivirix.app.ui.page.other.UserInfoFragment
import com.mivirix.app.ui.page.push.PushMessageFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleLoginFragment
import com.mivirix.common.utils.getResString
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@LayoutId(R.layout.fragment_my)
class MyFragment:BaseVmFragment() {
    /**
     * Each view is found once, on first use, and then kept. Because of view!!, reading any of
     * these before the fragment's view exists throws a NullPointerException.
     */
    private val uiSpeakerCon by lazy { view!!.findViewById<TableLayout>(R.id.my_speaker_con) }
    private val userName by lazy { view!!.findViewById<TextView>(R.id.my_username) }
    private val userEmail by lazy { view!!.findViewById<TextView>(R.id.user_email) }
    private val userHead by lazy { view!!.findViewById<ImageView>(R.id.my_user_head) }
    private val uiRefresh by lazy { view!!.findViewById<SmartRefreshLayout>(R.id.my_refresh) }
    /**
     * Each entry holds an image, a name string and a tag. List order decides which table cell gets
     * which entry. The tag, not the position, picks the branch in onClickAiSpeaker.
     */
    private val uiSpeakerDatas = mutableListOf (
        UiSpeakerPo(R.mipmap.app_my_alexa3,R.string.my_fragment_alexa,0),
        UiSpeakerPo(R.mipmap.app_my_assistant3,R.string.my_fragment_google_assistance,1),
        UiSpeakerPo(R.mipmap.app_my_smartthings,R.string.app_text1041,7),
        UiSpeakerPo(R.mipmap.alice,R.string.app_text1038,5),
        UiSpeakerPo(R.mipmap.hass,R.string.app_text1039,6),
    )

    override fun onLazyLoad() {
        super.onLazyLoad()
        initAiSpeakerTable()

        uiRefresh.setRefreshHeader(
            OneRefreshHeader(context).apply {
                setEnableLastTime(false)
                setProgressResource(R.mipmap.icon_index_loading)
                setArrowResource(R.mipmap.icon_index_arror)
            }
        )
        // The isRefreshing check limits the reload to a refresh the header actually started.
        uiRefresh.setOnRefreshListener {
            if (uiRefresh.isRefreshing){
                updateUserInfo()
            }
        }
        // The observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed,
        // even if the fragment lives on.
        mainVM.userInfos.observe(viewLifecycleOwner) {
            updateUserInfo(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // A cached value is shown at once with no network round trip. Only when nothing is cached
        // yet does the view model get asked to load.
        val userInfos = mainVM.userInfos.value
        if (userInfos != null) {
            updateUserInfo(userInfos)
        }else{
            updateUserInfo()
        }
    }

    private fun updateUserInfo(){
        // The first callback renders the loaded user. The second stops the refresh header only if
        // it is spinning, so a load started from onResume leaves the header alone.
        mainVM.updateUserInfo({updateUserInfo(it)},{
            if (uiRefresh.isRefreshing){
                uiRefresh.finishRefresh()
            }
        })
    }

    private fun updateUserInfo(userInfoPo: UserInfoPo){
        GlideApp.with(this).load(userInfoPo.avatar).into(userHead)
        userName.setText(userInfoPo.nickname)
        // A null or blank email falls back to the placeholder string instead of showing an empty
        // field.
        userEmail.text =  if(userInfoPo.email.isNullOrBlank()) getString(R.string.my_fragment_text1) else userInfoPo.email
    }

    @PreventQuickOnClick(R.id.my_help_feedback)
    fun onClickHelpFeedback(){
        skipToWebView(HttpConfig.helpUrl,getString(R.string.app_help))
    }

    @PreventQuickOnClick(R.id.my_about_magichue)
    fun onClickAboutCozylife(){
        skipToFragment(AboutFragment())
    }

    @OnClicks(OnClick(R.id.my_setting_con),OnClick(R.id.my_privacy_policy_text))
    fun onClickSetting(){
        skipToFragment(SettingFragment())
    }

    @PreventQuickOnClick(R.id.my_head_con)
    fun onClickHead(){
        skipToFragment(UserInfoFragment())
    }

    @PreventQuickOnClick(R.id.my_message_con)
    fun onClickMessage(){
        skipToFragment(PushMessageFragment())
    }

    @PreventQuickOnClick(R.id.my_third_party_con)
    fun onClickThirdPart(){
        skipToFragment(ThirdPartyServiceFragment())
    }

    /**AI音箱**/
    private fun initAiSpeakerTable(){
        val childCount = uiSpeakerCon.childCount
        if (childCount>0){
            var num=0
            var i=0
            do {
                val childAt = uiSpeakerCon.getChildAt(i)
                if (childAt!=null && childAt is TableRow){
                    for (row in childAt.children){
                        // The layout must hold no more cells than uiSpeakerDatas has entries. A
                        // sixth cell would make num reach 5 and throw IndexOutOfBoundsException.
                        val speakerPo = uiSpeakerDatas[num]
                        GlideApp.with(uiSpeakerCon).load(speakerPo.imageRes).into(row.findViewById<ImageView>(R.id.speaker_image))
                        row.findViewById<TextView>(R.id.speaker_name).setText(speakerPo.nameRes)
                        // The lambda captures this cell's own speakerPo, so each tile opens its
                        // own target.
                        row.setOnClickListener{
                            onClickAiSpeaker(speakerPo)
                        }
                        num++
                    }
                }
                i++
            }while (i<childCount)
        }
    }

    private fun onClickAiSpeaker(speakerPo: UiSpeakerPo){
        // Tags 0 and 1 choose between a bound-state screen and a login screen from the current
        // user info. If no user info is loaded yet, they go to the login screen. The other tags
        // each open a fixed page in a web view, titled with the tile's name.
        when(speakerPo.tag){
            0->{
                val userInfoPo =mainVM.userInfos.value
                if (userInfoPo!=null){
                    if(userInfoPo.isLinkAlexa){
                        skipToFragment(AmazonBindSuccessFragment())
                    }else{
                        skipToFragment(AmazonLoginFragment())
                    }
                }else{
                    skipToFragment(AmazonLoginFragment())
                }
            }
            1->{
                val userInfoPo =mainVM.userInfos.value
                if (userInfoPo!=null){
                    // The bound screen is shown only when linkedOauthClient contains the literal
                    // "10".
                    if(userInfoPo.linkedOauthClient.contains("10")){
                        skipToFragment(GoogleBindSuccessFragment())
                    }else{
                        skipToFragment(GoogleLoginFragment())
                    }
                }else{
                    skipToFragment(GoogleLoginFragment())
                }
            }
            2->{
                skipToWebView(HttpConfig.tiaoMaoAiUrl,getResString(speakerPo.nameRes))
            }
            3->{
                skipToWebView(HttpConfig.xiaoMiAiUrl,getResString(speakerPo.nameRes))
            }
            4->{
                skipToWebView(HttpConfig.baiDuAiUrl,getResString(speakerPo.nameRes))
            }
            5->{
                skipToWebView(HttpConfig.alice,getResString(speakerPo.nameRes))
            }
            6->{
                skipToWebView(HttpConfig.hass,getResString(speakerPo.nameRes))
            }
            7->{
                skipToWebView(HttpConfig.smartthings,getResString(speakerPo.nameRes))
            }
        }
    }
}
