/*
 * Shows a bottom-sliding dialog for picking a city from a list grouped under letter headers. The
 * user can filter the list by typing, jump to a letter with the A–Z side bar, or take the city
 * from a position lookup. onViewCreated builds the side bar, the adapter and the search listener,
 * then starts the lookup; getListSortDatas turns any city list into the header-plus-city rows the
 * adapter shows. Choosing a city row or the looked-up city passes a CityPo to clickItemListener
 * and then dismisses the dialog.
 */
package com.mivirix.app.ui.page.alert

import android.Manifest
import android.animation.Animator
import android.content.Intent
import android.provider.Settings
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
import com.mivirix.app.lib.http.pojo.CityPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.utils.ConditionModel
import com.mivirix.app.lib.utils.addTextChangeListener
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.common.utils.GPSUtils
import com.mivirix.common.utils.getResString
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_city_select)
class CitySelectDialog(
    private val fragment: BaseFragment, private val model: ConditionModel,
    private var citys: List<CityPo>, private val clickItemListener: (CityPo) -> Unit
) : BaseDialog(fragment) {

    @BindView(R.id.country_list)
    lateinit var uiList: RecyclerView

    @BindView(R.id.country_search)
    lateinit var uiSearch: EditText

    @BindView(R.id.country_side_bar)
    lateinit var uiSidebar: LinearLayout

    @BindView(R.id.position_city)
    lateinit var uiPositionCity: TextView

    /**
     * Side bar letters; the touch handler splits the bar into 26 equal bands and indexes this
     * string with 0..25, so its length has to stay 26.
     */
    val alphas = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val showDataLv = MutableLiveData<List<CountryPo.CountryPoInfoPo>>()
    var listAdapter: CountryListAdapter? = null
    /**
     * Both stay null until a position lookup succeeds, and onClickPosion acts only once both are
     * set.
     */
    private var positionCityId: String? = null
    private var positionCityName: String? = null

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        setAdjustInputMethod(false)
        val dialog = this
        findViewById<View>(R.id.head_back).setOnClickListener {
            dialog.dismiss()
        }
        uiSidebar.apply {
            isClickable = true
            // Maps the touch position to a letter and scrolls to that letter's header
            setOnTouchListener { view, event ->
                val i = view.height / 26
                var index = (event.y / i).toInt()
                if (index >= 26) {
                    index = 25
                } else if (index < 0) {
                    index = 0
                }
                // Header rows carry the letter as their name, so this finds the header for that
                // letter; letters with no cities have no header and the touch does nothing.
                listAdapter?.data?.find {
                    it.name == dialog.alphas[index].toString()
                }?.let { po ->
                    listAdapter?.data?.indexOf(po)?.let {
                        dialog.uiList.scrollToPosition(it)
                        // A holder exists only if the row is already laid out; its y offset is
                        // then scrolled away so the header sits at the top of the list.
                        dialog.uiList.findViewHolderForAdapterPosition(it)?.run {
                            dialog.uiList.scrollBy(0, this.itemView.y.toInt())
                        }
                    }
                }
                // Consuming the event keeps move events coming, so dragging along the bar keeps
                // jumping between letters.
                return@setOnTouchListener true
            }
            for (char in alphas) {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_country_sidebar_alpha, uiSidebar, false)
                (itemView as TextView).run {
                    text = char.toString()
                    tag = char
                }
                addView(itemView)
            }
        }
        showDataLv.value = ArrayList()
        uiList.apply {
            layoutManager = LinearLayoutManager(this@CitySelectDialog.context)
            this.adapter = CountryListAdapter().also {
                listAdapter = it
            }
        }
        // Starts with the full list; search results below are always regrouped from citys, never
        // from what is currently shown.
        listAdapter?.setNewInstance(getListSortDatas(citys))
        uiSearch.addTextChangeListener { _, changedText ->
            val datas = if (changedText.isBlank()) {
                dialog.citys
            } else {
                dialog.citys.filter { city ->
                    val isContains: (String?) -> Boolean = { name ->
                        name?.contains(changedText) == true
                    }
                    isContains(city.name) || isContains(city.nameEn) || isContains(
                        city.nameEs
                    ) || isContains(city.nameHk) || isContains(
                        city.nameTw
                    ) || isContains(
                        city.nameZh
                    )
                }
            }
            // Regrouping means headers appear only for letters that still have matching cities.
            listAdapter?.setNewInstance(dialog.getListSortDatas(datas))
        }

        // Runs one lookup when the dialog opens, without the location-setting and permission steps
        // that the retry button goes through.
        retryPosition()
    }

    private fun retryPosition() {
        rxLifeScope.launch {
            // adm2 under "cities" becomes the shown name and id becomes the locationId handed out
            // by onClickPosion.
            repository.getPositionCity().await().run {
                val cityObj = this.getJSONObject("cities")
                val name = cityObj.getString("adm2").toString()
                val id = cityObj.getString("id").toString()
                uiPositionCity.text =
                    String.format("${R.string.app_text2020.getResString()}: %s", name)
                positionCityId = id
                positionCityName = name
            }
        }
    }

    /**
     * Slides in from the bottom; the dismiss animator below slides back out the same way.
     */
    override fun onCreateShowAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }

    // Groups cities by their first letter, each group preceded by a header item with id -1
    private fun getListSortDatas(citys: List<CityPo>): MutableList<CityPo> {
        val dataMap = mutableMapOf<String, MutableList<CityPo>>()
        citys.forEach {
            // Key is the uppercased first character of first, e.g. "beijing" gives "B"; a null
            // first throws here and an empty one fails in substring.
            val key = it.first!!.substring(0, 1).uppercase()
            if (dataMap[key] == null) {
                dataMap[key] = ArrayList()
            }
            dataMap[key]?.add(it)
        }
        val listDatas = ArrayList<CityPo>()
        // Sorting the keys fixes the letter order, since the map's own order follows the order
        // cities arrive in.
        dataMap.keys.sortedBy {
            it
        }.forEach {
            listDatas.add(
                CityPo().also { po ->
                    po.id = -1
                    po.first = it
                    po.name = it
                }
            )
            listDatas.addAll(dataMap[it]!!)
        }
        return listDatas
    }

    @PreventQuickOnClick(R.id.position_city)
    fun onClickPosion() {
        if (positionCityId == null || positionCityName == null) return
        clickItemListener(CityPo().also {
            // The positioned city carries only locationId and name; other fields keep CityPo's
            // defaults.
            it.locationId = positionCityId
            it.name = positionCityName
        })
        dismiss()
    }

    @PreventQuickOnClick(R.id.position_city_retry)
    fun onClickRetryPosion() {
        // With location off it only opens the system settings, so the user has to tap retry again
        // after coming back.
        if (!GPSUtils.isLocationProviderEnabled()) {
            fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            return
        }
        // The same lambda is given to requestPermission for both callbacks, and it ignores the
        // permission list it receives.
        val get: (List<String>) -> Unit = {
            rxLifeScope.launch({
                repository.getPositionCity().await().run {
                    val cityObj = this.getJSONObject("cities")
                    val name = cityObj.getString("adm2").toString()
                    val id = cityObj.getString("id").toString()
                    uiPositionCity.text =
                        String.format("${R.string.app_text2020.getResString()}: %s", name)
                    positionCityId = id
                    positionCityName = name
                }
            }, {
                ToastUtils.show(it.message)
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }
        fragment.requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), get, get
        )
    }

    inner class CountryListAdapter :
        BaseQuickAdapter<CityPo, CountryViewHolder>(R.layout.item_country_list) {

        override fun convert(holder: CountryViewHolder, item: CityPo) {
            // Position comes from looking the item up in the adapter's data.
            holder.bind(item, getItemPosition(item))
        }

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
            return CountryViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_country_list, parent, false)
            )
        }

    }

    inner class CountryViewHolder(view: View) : ZqsBaseViewHolder<CityPo>(view) {

        var countryPo: CityPo? = null

        var uiCon: View = itemView.findViewById(R.id.country_con)
        var uiName: TextView = itemView.findViewById(R.id.country_name)
        var uiLine: View = itemView.findViewById(R.id.country_line)

        override fun bind(countryPo: CityPo, position: Int) {
            super.bind(countryPo, position)
            this.countryPo = countryPo
            // Holders are recycled between headers and cities, so each branch sets the listener,
            // clickability and divider, or a reused holder would keep the old row's state.
            if (countryPo.id != -1) {
                uiCon.setOnClickListener {
                    // The tapped CityPo is handed out as it is, then the dialog closes.
                    clickItemListener(countryPo)
                    dismiss()
                }
                uiCon.isClickable = true
                uiLine.visibility = View.VISIBLE
                uiName.text = countryPo.name
            } else {
                uiCon.setOnClickListener(null)
                uiCon.isClickable = false
                uiLine.visibility = View.INVISIBLE
                // Headers show their letter from first, which getListSortDatas already set to the
                // uppercase key.
                uiName.text = countryPo.first?.uppercase()
            }
        }

    }

}
