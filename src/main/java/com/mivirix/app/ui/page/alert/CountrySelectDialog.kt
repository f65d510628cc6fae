/*
 * A country picker dialog that slides up from the bottom and lists countries in groups, each under
 * a letter header, with an A–Z sidebar for jumping and a search box for filtering. The full list
 * comes from the cached AppParams.countryPo or, failing that, from a network request, and is kept
 * in counrtyDatas. It is then posted to showDataLv, whose observer groups it with getListSortDatas
 * and hands it to the adapter. Search bypasses the LiveData and regroups counrtyDatas straight
 * into the adapter. Tapping a country row calls clickItemListener and then dismisses the dialog.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.isNetError
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.common.utils.getResString
import java.util.Locale
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig
import rxhttp.retry

@LayoutId(R.layout.dialog_country_select)
class CountrySelectDialog(
    private val fragment: BaseFragment,
    private val clickItemListener: (CountryPo.CountryPoInfoPo) -> Unit
) : BaseDialog(fragment) {

    @BindView(R.id.country_search)
    lateinit var uiSearch: EditText

    @BindView(R.id.country_side_bar)
    lateinit var uiSidebar: LinearLayout

    @BindView(R.id.country_list)
    lateinit var uiList: RecyclerView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

        setAdjustInputMethod(false)


        findViewById<View>(R.id.head_back).setOnClickListener { dismiss() }

        uiSidebar.isClickable = true
        // Map the touched row of the sidebar to a letter and jump to that letter's header
        uiSidebar.setOnTouchListener { v, event ->
            val areaHeight = v.height
            // Each letter gets an equal slice of the sidebar height: a 520px bar gives 20px per
            // letter, so a touch at y=105 maps to index 5, which is 'F'.
            val itemHeight = areaHeight / 26
            var toPos = (event.y / itemHeight).toInt()
            // Clamping keeps drags that move above or below the bar on the first or last letter.
            if (toPos >= 26) {
                toPos = 25
            } else if (toPos < 0) {
                toPos = 0
            }

            val alpha = alphas[toPos]
            // Header rows carry the bare letter as their name, so this finds the group header; if
            // no country starts with that letter, nothing scrolls.
            val findData = listAdapter?.data?.firstOrNull {
                it.name == alpha.toString()
            }
            findData?.let {
                listAdapter?.data?.indexOf(it)?.also {pos->
                    uiList.scrollToPosition(pos)
                    // scrollToPosition only brings the header somewhere into view; if its holder
                    // is already laid out, scrolling by its y offset pins it to the top.
                    uiList.findViewHolderForAdapterPosition(pos)?.let {
                        uiList.scrollBy(0, it.itemView.y.toInt())
                    }
                }
            }

            // Consuming the event keeps move events coming, so dragging along the bar keeps
            // jumping.
            true
        }

        // Letters are added in the same order as alphas, so the index computed from the touch
        // matches the letter shown at that spot.
        alphas.forEach {
            val targetView = LayoutInflater.from(uiSidebar.context)
                .inflate(
                    R.layout.item_country_sidebar_alpha,
                    uiSidebar, false
                ) as TextView
            targetView.text = it.toString()
            targetView.tag = it
            uiSidebar.addView(targetView)
        }

        // Starting with an empty list makes the observer show an empty grouped list until data
        // arrives.
        showDataLv.value = ArrayList()
        uiList.layoutManager = LinearLayoutManager(context)
        listAdapter = CountryListAdapter()
        uiList.adapter = listAdapter
        showDataLv.observe(this) {
            listAdapter?.setNewInstance(getListSortDatas(it))
        }

        // The cached list is used when present; otherwise the list is fetched with up to 3
        // retries. Network errors show a fixed message, and any other failure shows the
        // exception's own message.
        AppParams.countryPo?.list?.also {
            counrtyDatas = it
            showDataLv.value = counrtyDatas
        } ?: run {
            rxLifeScope.launch({
                val rspPo = repository.getCountryList().retry(3).await()
                counrtyDatas = rspPo.list
                showDataLv.value = rspPo.list
            }, {
                if (it.isNetError()){
                    ToastUtils.show(getResString(R.string.app_text2012))
                }else{
                    ToastUtils.show(it.message)
                }
            })
        }

        // A blank query restores the full grouped list. Otherwise a country is kept if any of its
        // six names contains the query as a case-sensitive substring, with null names skipped.
        // Regrouping the matches means headers appear only for letters that still have countries.
        uiSearch.addTextChangeListener { _, ss ->
            if (ss.isBlank()) {
                listAdapter?.setNewInstance(getListSortDatas(counrtyDatas))
            } else {
                val filtereds = counrtyDatas.filter {
                    val cs = listOf(
                        it.name,
                        it.nameEn,
                        it.nameEs,
                        it.nameHk,
                        it.nameTw,
                        it.nameZh
                    )
                    cs.any { it?.contains(ss) == true }
                }
                listAdapter?.setNewInstance(getListSortDatas(filtereds))
            }
        }

    }

    /**
     * The unfiltered source for both the initial display and every search.
     */
    var counrtyDatas: List<CountryPo.CountryPoInfoPo> = ArrayList()

    /**
     * A String "ABCD…Z" that is indexed by sidebar position.
     */
    val alphas = ('A'..'Z').toList().joinToString("")

    val showDataLv = MutableLiveData<List<CountryPo.CountryPoInfoPo>>()

    var listAdapter: CountryListAdapter? = null

    inner class CountryListAdapter :
        BaseQuickAdapter<CountryPo.CountryPoInfoPo, CountryViewHolder>(R.layout.item_country_list) {
        override fun convert(holder: CountryViewHolder, item: CountryPo.CountryPoInfoPo) {
            // The item's index in the adapter data is passed as the position.
            holder.bind(item, getItemPosition(item))
        }

        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CountryViewHolder {
            return CountryViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_country_list, parent, false)
            )
        }

    }

    inner class CountryViewHolder(view: View) :
        ZqsBaseViewHolder<CountryPo.CountryPoInfoPo>(view) {

        var countryPo: CountryPo.CountryPoInfoPo? = null

        var uiCon: View
        var uiName: TextView
        var uiLine: View

        init {
            uiCon = itemView.findViewById(R.id.country_con)
            uiName = itemView.findViewById(R.id.country_name)
            uiLine = itemView.findViewById(R.id.country_line)
        }

        override fun bind(countryPo: CountryPo.CountryPoInfoPo, position: Int) {
            super.bind(countryPo, position)
            this.countryPo = countryPo

            // Items with id -1 are letter headers and are not selectable
            if (countryPo.id == -1) {
                // Holders are recycled between header and country rows, so the click listener left
                // from a country row must be cleared here.
                uiCon.setOnClickListener(null)
                uiCon.isClickable = false
                uiLine.visibility = View.INVISIBLE
                uiName.text = countryPo.name
            } else {
                // The listener runs before dismissal, so it sees the dialog still open.
                uiCon.setOnClickListener {
                    clickItemListener(countryPo)
                    this@CountrySelectDialog.dismiss()
                }
                uiCon.isClickable = true
                uiLine.visibility = View.VISIBLE
                uiName.text = countryPo.showName
            }

        }
    }

    /**
     * Slides in from the bottom edge; the dismiss animator below slides it back out.
     */
    override fun onCreateShowAnimator(): Animator {
        return AnimationHelper.asAnimator()
            .withTranslation(TranslationConfig.FROM_BOTTOM)
            .toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator()
            .withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }


    // Groups countries by the first letter of their two-letter code, each group preceded by a header item
    private fun getListSortDatas(datas: List<CountryPo.CountryPoInfoPo>):MutableList<CountryPo.CountryPoInfoPo> {
        val nameMap = mutableMapOf<String, MutableList<CountryPo.CountryPoInfoPo>>()
        datas.forEach {
            // The group key is the first character of twoChar, upper-cased, so "br" goes under
            // "B".
            val key = it.twoChar.substring(0, 1).uppercase(Locale.getDefault())
            if (nameMap[key] == null) {
                nameMap[key] = mutableListOf()
            }
            nameMap[key]?.add(it)
        }
        val listDatas = mutableListOf<CountryPo.CountryPoInfoPo>()

        // Keys are sorted alphabetically, while countries within a group keep their input order:
        // inputs US, BR, BE give B header, BR, BE, U header, US.
        val pinKeys = nameMap.keys.sortedBy { it }.toMutableList()
        pinKeys.forEach {
            // Each header is a fresh item with id -1 and the letter as its name; both bind and the
            // sidebar lookup rely on exactly this shape.
            val headData = CountryPo.CountryPoInfoPo()
            headData.id = -1
            headData.name = it
            listDatas.add(headData)
            listDatas.addAll(nameMap[it]!!)
        }
        return listDatas
    }

}
