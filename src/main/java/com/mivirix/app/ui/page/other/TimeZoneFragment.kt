/*
 * Lets the user pick a time zone from a list fetched through the repository, filter it by typed
 * text, and save the choice when leaving the screen. onLazyLoad wires the header back action,
 * shows the user's current zone, fetches the list and builds the adapter, then hooks the search
 * box. A row tap sets `ioca` to 1 on the matching entries of the fetched model, sets it to 0 on
 * the rest and records the name in chooseTimeZone. Both back paths compare chooseTimeZone with the
 * displayed zone and, if they differ, show a ComfirmDialog whose buttons either finish at once or
 * save via toTimeZone and then finish.
 */
package com.mivirix.app.ui.page.other

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.oupespower.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mivirix.app.lib.http.pojo.TimeZoneModelPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.common.utils.LanguageUtils

@LayoutId(R.layout.fragment_time_zone)
class TimeZoneFragment : BaseVmFragment() {

    @BindView(R.id.tv_time_zone)
    lateinit var uiTextView: TextView

    /**
     * Set once the fetch completes and before the adapter exists, so any row click sees it
     * non-null; row clicks change its entries' `ioca` flags in place.
     */
    private var timezone: TimeZoneModelPo? = null

    @BindView(R.id.rv_time_zone)
    lateinit var uiRvTimeZone: RecyclerView

    @BindView(R.id.country_search)
    lateinit var uiSearch: EditText

    var listAdapter: MiniProgramTheme? = null;

    /**
     * Empty means no row has been tapped yet, and both back paths then leave without asking.
     */
    var chooseTimeZone: String = ""

    private val userInfo: UserInfoPo?
        get()  {
            var mainVM = getMainVM()
            return mainVM.userInfos.value
        }

    /**
     * The unfiltered source for search, the same list object as timezone.list; filtering builds
     * new lists and never shrinks this one.
     */
    var list : List<TimeZoneModelPo.TimeZone> = arrayListOf()

    override fun onLazyLoad() {
        super.onLazyLoad()

        // One dialog button finishes without saving; the other awaits toTimeZone(chooseTimeZone,
        // 1) and finishes only after that call returns, so leaving waits for the save.
        setHeadCommonTvHeadEvent(getString(R.string.app_text1023), null, onBackClick = {
            if(chooseTimeZone ==""){
                activity?.finish()
            }else{
                if(uiTextView.text.toString() == chooseTimeZone){
                    activity?.finish()
                }else{
                    var popDialog = ComfirmDialog(context,
                        getString(R.string.dialog_btn_cancel),
                        getString(R.string.dialog_btn_comfirm),
                        getString(R.string.app_text1028), null, {
                            activity?.finish()
                        }, {
                            rxLifeScope.launch {
                                repository.toTimeZone(chooseTimeZone,1).await()
                                activity?.finish()
                            }
                        }
                    )
                    popDialog.showPopupWindow()
                }
            }
        })




        // Fills uiTextView with the user's current zone, which the back checks compare against.
        getMainVM().updateUserInfo({
            updateUI(it)
        })

        rxLifeScope.launch {
            var timeZoneData =repository.getTimeZoneList().await()
            timezone = timeZoneData
            // Runs after timezone is assigned, so rows only become clickable once the model they
            // change is in place.
            initDeviceList(timeZoneData)
        }

        // Blank text restores the full list. Otherwise the match is a case-sensitive substring
        // test on timezoneName, and entries with a null name never match. For example, "Asia"
        // keeps "Asia/Tokyo" but "asia" does not. Results are sorted again before display.
        uiSearch.addTextChangeListener { _, s ->
            val datas = if (s.isNullOrBlank()) {
                list
            } else {
                mutableListOf<TimeZoneModelPo.TimeZone>().apply {
                    list.forEach {
                        if (it.timezoneName?.contains(s) == true) {
                            add(it)
                        }
                    }
                }
            }

            listAdapter?.setNewInstance(getListSortDatas(datas))
        }
    }

    /**
     * Returns true only when the dialog is shown, consuming the back press; false lets the default
     * back handling run.
     */
    override fun onBackPressed(): Boolean {
        if(chooseTimeZone ==""){
            return false
        }else{
            if(uiTextView.text.toString() == chooseTimeZone){
                return false
            }else{
                var popDialog = ComfirmDialog(context,
                    getString(R.string.dialog_btn_cancel),
                    getString(R.string.dialog_btn_comfirm),
                    getString(R.string.app_text1028), null, {
                        activity?.finish()
                    }, {
                        rxLifeScope.launch {
                            repository.toTimeZone(chooseTimeZone,1).await()
                            activity?.finish()
                        }
                    }
                )
                popDialog.showPopupWindow()
                return true
            }
        }
    }

    private fun updateUI(userInfoPo: UserInfoPo?) {
        // When the user record has no zone, the device zone from LanguageUtils is shown instead.
        userInfoPo ?: return

        if(null == userInfoPo!!.timezone){
            uiTextView.text = LanguageUtils.getTimezone()
        }else{
            uiTextView.text = userInfoPo!!.timezone
        }
    }

    inner class MiniProgramTheme :
        BaseQuickAdapter<TimeZoneModelPo.TimeZone, MiniProgramThemeViewHolder>(R.layout.item_time_zone) {
        override fun convert(
            holder: MiniProgramThemeViewHolder,
            item: TimeZoneModelPo.TimeZone
        ) {
            holder.bind(item, getItemPosition(item))
        }

        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MiniProgramThemeViewHolder {
            return  MiniProgramThemeViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_time_zone, parent, false)
            )
        }
    }

    inner class MiniProgramThemeViewHolder(view: View) :
        ZqsBaseViewHolder<TimeZoneModelPo.TimeZone>(view) {
        override fun bind(countryPo: TimeZoneModelPo.TimeZone, position: Int) {
            super.bind(countryPo, position)
            itemView.findViewById<TextView>(R.id.tv_item_time_zone).text = countryPo?.timezoneName

            var uiImage = itemView.findViewById<ImageView>(R.id.im_item_ioca)
            var uiContentLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_time_zone)

            // `ioca` equal to 1 marks the selected row: the icon is shown and the name is blue;
            // any other value hides the icon and uses black.
            if(countryPo?.ioca == 1){
                uiImage.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_item_time_zone).setTextColor(resources.getColor(R.color.cozylife_theme_blue_548CFF))
            }else{
                uiImage.visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_item_time_zone).setTextColor(resources.getColor(R.color.cozylife_theme_black_000000))
            }

            uiContentLayout.setOnClickListener {
                // Scans the whole fetched list rather than the filtered one, so the selection is
                // reset even for hidden rows. The adapter holds these same entry objects, so the
                // flag changes appear after notifyDataSetChanged redraws every row.
                for (i in 0..(timezone?.list!!.size - 1)) {
                    if (countryPo?.timezoneName.equals(timezone?.list!![i].timezoneName)) {
                        timezone?.list?.get(i)?.ioca = 1
                        chooseTimeZone = timezone?.list?.get(i)?.timezoneName!!
                    } else {
                        timezone?.list?.get(i)?.ioca = 0
                    }
                }

                listAdapter?.notifyDataSetChanged()

            }

        }
    }

    //init device list view
    private fun initDeviceList(timezone: TimeZoneModelPo) {
        list = timezone.list

        uiRvTimeZone.layoutManager = LinearLayoutManager(
            uiRvTimeZone.context, RecyclerView.VERTICAL, false
        )
        listAdapter = MiniProgramTheme()
        uiRvTimeZone.adapter = listAdapter

        listAdapter?.setNewInstance(getListSortDatas(timezone.list))
    }

    /**
     * Groups entries by their upper-cased name, sorts the keys and joins the groups, which gives a
     * case-insensitive order where equal names keep their input order. Entries with a null name
     * are dropped. For example, names b, A, a give keys B:[b] and A:[A, a], and the result is A,
     * a, b.
     */
    private fun getListSortDatas(datas: List<TimeZoneModelPo.TimeZone>?): MutableList<TimeZoneModelPo.TimeZone> {
        val isLetterDeviceMap = mutableMapOf<String, MutableList<TimeZoneModelPo.TimeZone>>()

        datas?.forEach {
            it.timezoneName?.toUpperCase()?.let { n ->
                if (null == isLetterDeviceMap[n]) {
                    isLetterDeviceMap[n] = mutableListOf()
                }

                isLetterDeviceMap[n]?.add(it)
            }
        }

        val keys = isLetterDeviceMap.keys
        val keysSort = keys.sortedBy { it }

        return mutableListOf<TimeZoneModelPo.TimeZone>().apply {
            keysSort.forEach {
                addAll(isLetterDeviceMap[it]!!)
            }
        }
    }

}
