/*
 * Builds a custom title bar by inflating an H5TitleBarFrameLayout and handing out its views
 * through the AbsTitleView overrides. The constructor wires the back, home and first-option taps
 * to the base class's page events, so the framework learns of taps only through those callbacks.
 * The background colour is held by the layout's content background view: getBackgroundColor reads
 * it, setBackgroundColor writes it and picks a dark or light text and arrow style, and resetTitle
 * puts back opaque black. Option menus map onto the single options1 slot inside the options
 * container.
 */
package com.mivirix.tiny.mpaas.view.nav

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

open class TinyNavigationBar(private val context: Context) : BaseAbsTitleView() {
    private val content: H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View
    private val options1: View

    init {
        // The activity's content view is passed only so the inflater can build layout params.
        // Because attachToRoot is false, nothing is added to it, and for other contexts the parent
        // is null.
        var dialogParent: ViewGroup? = null
        if (context is Activity) {
            dialogParent = context.findViewById<View>(android.R.id.content) as ViewGroup
        }
        content = LayoutInflater.from(context)
            .inflate(R.layout.h5_new_title_layout, dialogParent, false) as H5TitleBarFrameLayout
        // Opaque black is the starting background, and resetTitle restores the same value.
        content.getContentBgView().setColor(Color.parseColor("#ff000000"))
        mainTitleView = content.findViewById(R.id.mainTitle)
        subTitleView = content.findViewById(R.id.subTitle)
        btnBack = content.findViewById(R.id.back)
        btnBack.setOnClickListener {
            invokePageBackEvent()
        }
        optionContainer = content.findViewById(R.id.options)
        btHome = content.findViewById(R.id.home)
        btHome.setOnClickListener {
            invokeHomeClickEvent()
        }

        options1 = content.findViewById(R.id.options1)
        options1.setOnClickListener {
            // The first option reports index 1, matching getOptionMenuContainer, which returns
            // options1 for index 1.
            invokeOptionClickEvent(1, false)
        }
    }

    override fun getBackgroundColor(): Int {
        return content.getContentBgView().getColor()
    }

    override fun setBackgroundAlphaValue(alpha: Int) {
        content.getContentBgView().setAlpha(alpha)
    }

    override fun setBackgroundColor(color: Int) {
        // Only the RGB bits decide the style. For example, 0xFFFFFFFF and 0x80FFFFFF both mask to
        // 0x00FFFFFF and give black text and a black arrow. Any other colour gives white text, a
        // white arrow and a visible options1.
        val pureColor = color and 0x00FFFFFF
        if (pureColor == 0x00FFFFFF) {
            mainTitleView.setTextColor(Color.BLACK)
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
        } else {
            mainTitleView.setTextColor(Color.WHITE)
            btnBack.setImageResource(R.drawable.icon_arrow_back)
            options1.visibility = View.VISIBLE
        }
        // The full colour, alpha included, is stored, so getBackgroundColor returns exactly what
        // was passed.
        content.getContentBgView().setColor(color)
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        return mainTitleView.getText().toString()
    }

    override fun setTitle(title: String) {
        mainTitleView.text = title
    }

    override fun setSubTitle(subTitle: String) {
        subTitleView.text = subTitle
    }

    override fun getMainTitleView(): TextView {
        return mainTitleView
    }

    override fun getSubTitleView(): TextView {
        return subTitleView
    }

    override fun resetTitle() {
        content.getContentBgView().setColor(Color.parseColor("#ff000000"))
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
        optionContainer.visibility = if (show) View.VISIBLE else View.GONE
        options1.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Any index other than 1 falls back to the whole options container.
        return if (index == 1) options1 else optionContainer
    }

    override fun showCloseButton(show: Boolean) {
    }

    override fun setOptionMenu(
        reset: Boolean,
        override: Boolean,
        isTinyApp: Boolean,
        menus: List<MenuData>
    ) {
        // At most the first two menu entries are considered
        var size: Int = menus.size
        if (size > 2) {
            size = 2
        }
        // Every considered entry writes the same o1image view, so with two qualifying entries the
        // second simply repeats the first.
        for (i in 0..<size) {
            val menu: MenuData = menus[i]
            // The icon string is only tested for emptiness. A fixed drawable is shown instead of
            // the icon, and only for tiny apps.
            if (isTinyApp && !TextUtils.isEmpty(menu.getIcon())) {
                val imageView = options1.findViewById<ImageView>(R.id.o1image)
                imageView.setImageResource(R.drawable.app_index_more_homepage)
            }
        }
    }

    override fun getPopAnchor(): View {
        // Popup menus anchor to the whole options container, not to options1.
        return optionContainer
    }

    override fun showTitleLoading(show: Boolean) {
    }

    override fun setTitleImage(bitmap: Bitmap) {
    }
}
