/*
 * Builds an H5 title bar that shows the title given to its constructor, using the device title
 * layout. Of the two main title views, the first is hidden and the second shows the text, so
 * getMainTitleView hands out the hidden one. Both option views are hidden, and
 * getOptionMenuContainer picks between them by index. As in the other title views, the background
 * color decides the text color and back arrow image and then notifies the base class.
 */
package com.mivirix.app.lib.mpaas.cnav

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alipay.android.phone.mobilecommon.multimediabiz.biz.http.util.TextUtils
import com.alipay.mobile.nebula.view.AbsTitleView
import com.alipay.mobile.nebula.view.H5TitleBarFrameLayout
import com.mivirix.tiny.R
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * title is kept so that both init and setTitle can write it through setTitle1.
 */
class CommonMpaasTitleView(private val context: Context, private var title:String)
    : BaseAbsTitleView() {

    private val content: H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val mainTitleView1: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View
    private val options1: View

    init {
        val activity: ViewGroup? = if (context is Activity) {
            context.findViewById(android.R.id.content)
        } else {
            null
        }
        content = LayoutInflater.from(context).inflate(R.layout.device_h5_title, activity, false) as H5TitleBarFrameLayout

        content.contentBgView.color = Color.parseColor("#ff000000")

        mainTitleView = content.findViewById(R.id.mainTitle_dev)
        // This view stays hidden; mainTitleView1 is the one the user sees.
        mainTitleView.visibility = View.GONE
        mainTitleView1 = content.findViewById(R.id.mainTitle_dev1)

        // The ids come from two R classes, yet each must resolve inside device_h5_title, since
        // every field is non-null.
        subTitleView = content.findViewById(app.oupespower.app.R.id.subTitle)

        //返回按钮
        btnBack = content.findViewById(app.oupespower.app.R.id.back)
        btnBack.setOnClickListener { invokePageBackEvent() }

        //选项Menu容器
        optionContainer = content.findViewById(app.oupespower.app.R.id.options)
        btHome = content.findViewById(com.mivirix.net.R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }
        options1 = content.findViewById(app.oupespower.app.R.id.options1)
        options1.visibility = View.GONE
        // Init ends by showing the constructor title in the visible view.
        setTitle1(title)
    }


    override fun getBackgroundColor(): Int {
        return content.contentBgView.color
    }

    override fun setBackgroundAlphaValue(alpha: Int) {
        content.contentBgView.alpha = alpha
    }


    override fun setBackgroundColor(color: Int) {
        // Pure white at any alpha gets black text and the dark arrow; only mainTitleView1 is
        // recolored, as mainTitleView is hidden.
        if (color and 0xffffff == 0xffffff) {
            mainTitleView1.setTextColor(Color.BLACK)
            btnBack.setImageResource(app.oupespower.app.R.drawable.icon_arrow_black_back)
        } else {
            mainTitleView1.setTextColor(Color.WHITE)
            btnBack.setImageResource(app.oupespower.app.R.drawable.icon_arrow_back)
        }
        content.contentBgView.color = color

        notifyTitleBarChanged()
    }

    /**
     * Reads the hidden view, which only setTitle writes; init fills only mainTitleView1.
     */
    override fun getTitle(): String {
        return mainTitleView.text.toString()
    }

    /**
     * Writes the same string to the hidden and the visible title view so getTitle and the screen
     * agree.
     */
    override fun setTitle(text: String) {
        mainTitleView.text = title
        setTitle1(title)
    }

    fun setTitle1(text: String) {
        mainTitleView1.text = text
    }

    override fun setSubTitle(text: String) {
        subTitleView.text = text
    }

    override fun getMainTitleView(): TextView {
        return this.mainTitleView
    }

    override fun getSubTitleView(): TextView {
        return this.subTitleView
    }

    override fun setTitleImage(bitmap: Bitmap) {
    }

    override fun showTitleLoading(show: Boolean) {
    }

    override fun showCloseButton(show: Boolean) {

    }

    override fun resetTitle() {
        content.contentBgView.color = Color.parseColor("#ff000000")
    }

    override fun getContentView(): View {
        return content
    }

    override fun showBackButton(show: Boolean) {
        btnBack.visibility = View.VISIBLE
    }

    override fun showBackHome(show: Boolean) {
        btHome.visibility =  View.VISIBLE
    }


    override fun showOptionMenu(show: Boolean) {
        optionContainer.visibility = View.GONE
        options1.visibility = View.GONE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Index 1 maps to options1; any other index, 0 included, maps to optionContainer.
        return if (index == 1) options1 else optionContainer
    }

    override fun setOptionMenu(reset: Boolean, override: Boolean, isTinyApp: Boolean, menus: MutableList<out AbsTitleView.MenuData>) {
        for (i in 0 until 2) {
            if (i < menus.size) {
                val menu = menus[i]
                if (isTinyApp) {
                    TextUtils.isEmpty(menu.icon)
                }
            }
        }
    }


    /**
     * Popups anchor on optionContainer, the same view getOptionMenuContainer returns for indices
     * other than 1.
     */
    override fun getPopAnchor(): View {
        return optionContainer
    }
}
