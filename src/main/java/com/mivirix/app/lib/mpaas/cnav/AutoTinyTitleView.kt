/*
 * Builds the title bar of an H5 page from one inflated layout and serves it to the Nebula
 * container through the BaseAbsTitleView overrides. The constructor inflates the layout, keeps its
 * child views in fields and wires the back, home and save clicks. Every later override only reads
 * or changes those kept views. The color given to setBackgroundColor also picks the title text
 * color and back arrow image, then tells the base class the bar changed. A save click runs the
 * caller's listener and then closes the page.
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
import app.oupespower.app.R
import com.alipay.mobile.nebula.view.AbsTitleView
import com.alipay.mobile.nebula.view.H5TitleBarFrameLayout
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * isShowSave is read only here, to set the save text's visibility; saveClickListener is kept and
 * runs on every save click.
 */
class AutoTinyTitleView(private val context: Context,
                        isShowSave: Boolean = true,
                        private val saveClickListener: () -> Unit)
    : BaseAbsTitleView() {

    private val content: H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View
    private val options1: View

    init {
        // An Activity context lends its content view as parent so the inflated root gets layout
        // params for it; with attachToRoot false the view is not added there, and getContentView
        // hands it out instead.
        val activity: ViewGroup? = if (context is Activity) {
            context.findViewById(android.R.id.content)
        } else {
            null
        }
        content = LayoutInflater.from(context).inflate(R.layout.h5_scene_title_layout, activity, false) as H5TitleBarFrameLayout

        // The bar starts opaque black, the same value resetTitle restores.
        content.contentBgView.color = Color.parseColor("#ff000000")

        mainTitleView = content.findViewById(R.id.mainTitle)
        subTitleView = content.findViewById(R.id.subTitle)

        //返回按钮
        btnBack = content.findViewById<ImageView>(R.id.back)
        btnBack.setOnClickListener { invokePageBackEvent() }

        //选项Menu容器
        optionContainer = content.findViewById(R.id.options)
        btHome = content.findViewById(com.mivirix.net.R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }
        options1 = content.findViewById(R.id.options1)
        val tvSave = content.findViewById<TextView>(R.id.save_tv)
        // The listener runs before close, so its work happens while the page is still open.
        tvSave.setOnClickListener {
            saveClickListener()
            close()
        }
        if (isShowSave)
            tvSave.visibility = View.VISIBLE
        else
            tvSave.visibility = View.GONE

    }


    override fun getBackgroundColor(): Int {
        return content.contentBgView.color
    }

    override fun setBackgroundAlphaValue(alpha: Int) {
        content.contentBgView.alpha = alpha
    }


    override fun setBackgroundColor(color: Int) {
        // The mask drops alpha and keeps RGB, so only pure white at any alpha, such as 0x80FFFFFF,
        // gets black text and the dark arrow; 0xFFFEFFFF is not white and gets white text.
        if (color and 0xffffff == 0xffffff) {
            mainTitleView.setTextColor(Color.BLACK)
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)

        } else {
            mainTitleView.setTextColor(Color.WHITE)
            btnBack.setImageResource(R.drawable.icon_arrow_back)
        }
        content.contentBgView.color = color

        // Sent after the new color is stored, so anything reacting to the notice reads the new
        // value from getBackgroundColor.
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        return mainTitleView.text.toString()
    }

    override fun setTitle(text: String) {
        mainTitleView.text = text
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
        btHome.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showOptionMenu(show: Boolean) {
        optionContainer.visibility = View.GONE
        options1.visibility = View.VISIBLE
    }

    override fun setOptionMenu(reset: Boolean, override: Boolean, isTinyApp: Boolean, menus: MutableList<out AbsTitleView.MenuData>) {
    }



    /**
     * The index is not read; every index returns options1.
     */
    override fun getOptionMenuContainer(index: Int): View {
        return options1
    }

    override fun getPopAnchor(): View {
        return optionContainer
    }
}
