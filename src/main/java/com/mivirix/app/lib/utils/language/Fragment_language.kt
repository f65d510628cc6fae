/*
 * Lets the user pick the app language or follow the system one. onLazyLoad sets up the header and
 * status bar, then marks the row that matches the app's current locale. Each click handler calls
 * changeLanguage with a language and country and then select with the same pair joined by an
 * underscore. An empty pair stands for the system language. changeLanguage applies the locale
 * through MultiLanguageUtil, goes back to MainActivity and opens MyFragmentMivirix.
 */
package com.mivirix.app.lib.utils.language

import android.content.Intent
import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import app.oupespower.app.R
import com.gyf.immersionbar.ImmersionBar
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.main.MyFragmentMivirix
import java.util.Locale

@LayoutId(R.layout.fragment_language_layout)
class Fragment_language: BaseVmFragment(){

    /**
     * Each of these images is the check mark for one row; select makes one of them visible.
     */
    @BindView(R.id.bt_language_img)
    lateinit var sysImg:ImageView

    @BindView(R.id.language_cn_im)
    lateinit var cnIm:ImageView

    @BindView(R.id.language_en_im)
    lateinit var enIm:ImageView

    @BindView(R.id.language_ja_im)
    lateinit var jaIm:ImageView

    @BindView(R.id.language_de_im)
    lateinit var deIm:ImageView

    @BindView(R.id.language_es_im)
    lateinit var esIm:ImageView

    @BindView(R.id.language_fr_im)
    lateinit var frIm:ImageView

    @BindView(R.id.language_ru_uk)
    lateinit var ukIm:ImageView

    @BindView(R.id.language_ru_im)
    lateinit var ruIm:ImageView

    @BindView(R.id.language_pt_im)
    lateinit var ptIm:ImageView

    @BindView(R.id.language_nl_im)
    lateinit var nlIm:ImageView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .statusBarView(view?.findViewById<View>(R.id.head_full_screen))
            .init()
        // Locale.toString joins language and country with an underscore; for example, Locale("de",
        // "DE") gives "de_DE", which is a case in select. A locale with no matching case, such as
        // "it_IT", marks the system row instead.
        val strLan: String = MultiLanguageUtil.getAppLocale(context).toString()
        select(strLan)
    }


    @OnClick(R.id.bt_languages_sys)
    fun onClickTosys(){
        // Empty strings take the system branch in changeLanguage, and select("") falls to its else
        // case, which marks sysImg.
        changeLanguage("", "")
        select("")
    }



    @OnClick(R.id.language_cn_)
    fun onClickTozh_cn(){
        changeLanguage("zh", "CN")
        select("zh_CN")
    }

    @OnClick(R.id.language_en)
    fun onClickToen(){
        changeLanguage("en", "US")
        select("en_US")
    }
    @OnClick(R.id.language_ja)
    fun onClickToja(){
        changeLanguage("ja", "JP")
        select("ja_JP")
    }

    @OnClick(R.id.language_de)
    fun onClickTode(){
        changeLanguage("de", "DE")
        select("de_DE")
    }

    @OnClick(R.id.language_es)
    fun onClickToes(){
        changeLanguage("es", "ES")
        select("es_ES")
    }

    @OnClick(R.id.language_fr)
    fun onClickTofr(){
        changeLanguage("fr", "FR")
        select("fr_FR")
    }




    @OnClick(R.id.language_nl)
    fun onClickTonl(){
        changeLanguage("nl", "NL")
        select("nl_NL")
    }

    @OnClick(R.id.language_pt)
    fun onClickTopt(){
        changeLanguage("pt", "PT")
        select("pt_PT")
    }
    @OnClick(R.id.language_ru)
    fun onClickToru(){
        changeLanguage("ru", "RU")
        select("ru_RU")
    }

    @OnClick(R.id.language_uk)
    fun onClickTouk(){
        // Locale("uk", "UK") prints as "uk_UK", the tag that select matches for this row.
        changeLanguage("uk", "UK")
        select("uk_UK")
    }


    private fun changeLanguage(language: String, area: String) {
        // "Follow the system": the saved locale keys are cleared and the system's locale applied again.
        if (TextUtils.isEmpty(language) && TextUtils.isEmpty(area)) {
            SpUtil.saveString("locale_language", "")
            SpUtil.saveString("locale_country", "")
            // Resources.getSystem() gives the device configuration, not the app's own, so
            // locales[0] is the device's first language.
            MultiLanguageUtil.changeAppLanguage(context, Resources.getSystem().configuration.locales[0], false)
        } else {
            // A two-part Locale has no script or variant, so reading it back in onLazyLoad yields
            // exactly the tag passed to select.
            val locale = Locale(language, area)
            MultiLanguageUtil.changeAppLanguage(context, locale, true)
        }
         val intent = Intent(context, Fragment_language::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // After the change, the app returns to MainActivity and then opens MyFragmentMivirix.
        finishToActivity(MainActivity::class.java)

        skipToFragment(MyFragmentMivirix())

    }

    /**
     * Sets the one image that matches the tag to VISIBLE and changes no other image. Any tag that
     * is not listed, including the empty one, marks the system row.
     */
    fun select(language: String){
        when (language) {
            "zh_CN" -> { cnIm.visibility = View.VISIBLE }
            "ja_JP" -> { jaIm.visibility = View.VISIBLE }
            "de_DE" -> { deIm.visibility = View.VISIBLE }
            "es_ES" -> { esIm.visibility = View.VISIBLE }
            "fr_FR" -> { frIm.visibility = View.VISIBLE }
            "en_US" -> { enIm.visibility = View.VISIBLE }
            "ru_RU" -> { ruIm.visibility = View.VISIBLE }
            "uk_UK" -> { ukIm.visibility = View.VISIBLE }
            "pt_PT" -> { ptIm.visibility = View.VISIBLE }
            "nl_NL" -> { nlIm.visibility = View.VISIBLE }
            else -> { sysImg.visibility = View.VISIBLE }
        }
    }
}
