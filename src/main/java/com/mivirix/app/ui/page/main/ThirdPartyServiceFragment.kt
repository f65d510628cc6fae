/*
 * Shows a vertical list of third-party assistant services, each with an icon and a name, and sends
 * a tap to a screen chosen by the service's flag bit. initDeviceList builds the fixed entries,
 * groups them by flag bit through getListSortDatas and hands the result to the inner adapter. The
 * adapter's view holder binds each row and attaches its click handler. Google and Alexa rows read
 * the current user info from mainVM to choose between a bind-success fragment and a login
 * fragment; every other row opens a web view with a URL from HttpConfig and the row's name.
 */
package com.mivirix.app.ui.page.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.oupespower.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.ThirdPartyService
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.google.custom.GoogleLoginFragment

@LayoutId(R.layout.fragment_third_party_service)
class ThirdPartyServiceFragment : BaseVmFragment() {

    @BindView(R.id.rv_thirdparth)
    lateinit var uiThirdparth: RecyclerView
    /**
     * Stays null until initDeviceList creates the adapter.
     */
    var listAdapter: MiniProgramTheme? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeadCommonTvHeadEvent(getString(R.string.my_fragment_other_server), null)
        // Runs after the header is set, and reads uiThirdparth, so the view must already be
        // created.
        initDeviceList()
    }

    private fun initDeviceList() {
        // The last argument is the service's flag bit, used for grouping and click routing
        val mutableListOf = mutableListOf(
            ThirdPartyService(R.mipmap.app_my_alexa3, getString(R.string.my_fragment_alexa), 0),
            ThirdPartyService(
                R.mipmap.app_my_assistant3,
                getString(R.string.my_fragment_google_assistance), 1
            ),
            ThirdPartyService(
                R.mipmap.app_my_smartthings,
                getString(R.string.app_text1041), 7
            ),
            ThirdPartyService(R.mipmap.alice, getString(R.string.app_text1038), 5),
            ThirdPartyService(R.mipmap.hass, getString(R.string.app_text1039), 6),
            ThirdPartyService(R.mipmap.app_my_tt3, getString(R.string.my_fragment_tmall), 2),
            ThirdPartyService(R.mipmap.app_my_mi3, getString(R.string.my_fragment_mi), 3),
            ThirdPartyService(R.mipmap.app_my_baidu3, getString(R.string.my_fragment_baidu), 4)

        )
        val layoutManager = LinearLayoutManager(uiThirdparth.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL //设置为一个纵向的布局,默认的
        uiThirdparth.layoutManager = layoutManager
        listAdapter = MiniProgramTheme()
        uiThirdparth.adapter = listAdapter
        // Each flag bit in the list above is unique, so grouping keeps the order as written.
        listAdapter?.setNewInstance(getListSortDatas(mutableListOf))

    }

    /**
     * 将数据分类
     */
    private fun getListSortDatas(countryPoList: List<ThirdPartyService>?): MutableList<ThirdPartyService> {
        // Keyed by the flag bit as text. mutableMapOf keeps keys in insertion order, so groups
        // come out in the order each flag bit first appears. For example, flags 0, 1, 0 come out
        // as 0, 0, 1.
        val hashMap = mutableMapOf<String, MutableList<ThirdPartyService>>()
        // A null list adds nothing, so the result is empty.
        countryPoList?.forEach {
            if (hashMap[it.flagBit.toString()] == null) {
                hashMap[it.flagBit.toString()] = mutableListOf()
            }
            hashMap[it.flagBit.toString()]?.add(it)
        }
        val mutableListOf = mutableListOf<ThirdPartyService>()
        // The !! holds because every key was stored together with a list.
        hashMap.keys.forEach { key ->
            mutableListOf.addAll(hashMap[key]!!)
        }
        return mutableListOf
    }


    inner class MiniProgramTheme :
        BaseQuickAdapter<ThirdPartyService, MiniProgramThemeViewHolder>(R.layout.item_thirdparty) {
        override fun convert(holder: MiniProgramThemeViewHolder, item: ThirdPartyService) {
            // Passes the item's index in the adapter data as the position.
            holder.bind(item, getItemPosition(item))
        }
        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MiniProgramThemeViewHolder {
            val inflate: View =
                LayoutInflater.from(context).inflate(R.layout.item_thirdparty, parent, false)
            return MiniProgramThemeViewHolder(inflate)
        }
    }

    inner class MiniProgramThemeViewHolder(view: View) :
        ZqsBaseViewHolder<ThirdPartyService>(view) {
        /**
         * Looks up the row's views on every bind, then sets the icon and name and replaces the
         * click listener.
         */
        override fun bind(countryPo: ThirdPartyService, position: Int) {
            super.bind(countryPo, position)
            val mItem: ConstraintLayout = itemView.findViewById(R.id.cl_thirdparty_item)
            val ivImage: ImageView = itemView.findViewById(R.id.cl_thirdparth_ioca)
            val tvName: TextView = itemView.findViewById(R.id.tv_thirdparth_name)
            ivImage.setImageResource(countryPo!!.icon)
            tvName.text = countryPo.name
            mItem.setOnClickListener {
                // The flag bits match those given in initDeviceList. All eight values used there
                // have a branch.
                when (countryPo.flagBit) {
                    1 -> {
                        mainVM.userInfos.value?.let {
                            var googleFlag: String? = null
                            // Google counts as linked when linkedOauthClient contains "10".
                            // return@forEach only skips to the next element and does not stop the
                            // loop, but every match sets the same value, so the outcome does not
                            // change.
                            it.linkedOauthClient.forEach { s ->
                                if (s == "10") {
                                    googleFlag = s
                                    return@forEach
                                }
                            }

                            if (googleFlag != null) {
                                this@ThirdPartyServiceFragment.skipToFragment(GoogleBindSuccessFragment())  //已绑定
                            } else {
                                this@ThirdPartyServiceFragment.skipToFragment(GoogleLoginFragment())//未绑定
                            }
                        } ?: kotlin.run {
                            this@ThirdPartyServiceFragment.skipToFragment(GoogleLoginFragment())//未绑定
                        }
                    }
                    0 -> {
                        mainVM.userInfos.value?.let {
                            // Alexa linking is read from the isLinkAlexa flag rather than from
                            // linkedOauthClient.
                            if (it.isLinkAlexa) {
                                this@ThirdPartyServiceFragment.skipToFragment(AmazonBindSuccessFragment())
                            } else {
                                this@ThirdPartyServiceFragment.skipToFragment(AmazonLoginFragment())
                            }
                        } ?: kotlin.run {
                            this@ThirdPartyServiceFragment.skipToFragment(AmazonLoginFragment())
                        }
                    }
                    // The web-view rows pass the row's display name along with the service URL
                    // from HttpConfig.
                    5->{
                        this@ThirdPartyServiceFragment.skipToWebView(HttpConfig.alice, countryPo.name)
                    }
                    6->{
                        this@ThirdPartyServiceFragment.skipToWebView(HttpConfig.hass, countryPo.name)
                    }
                    2 -> this@ThirdPartyServiceFragment.skipToWebView(
                        HttpConfig.tiaoMaoAiUrl,
                        countryPo.name
                    )
                    3 -> this@ThirdPartyServiceFragment.skipToWebView(
                        HttpConfig.xiaoMiAiUrl,
                        countryPo.name
                    )
                    4 -> this@ThirdPartyServiceFragment.skipToWebView(
                        HttpConfig.baiDuAiUrl,
                        countryPo.name
                    )
                    7->{
                        this@ThirdPartyServiceFragment.skipToWebView(
                            HttpConfig.smartthings,
                            countryPo.name
                        )
                    }
                }
            }
        }
    }
}
