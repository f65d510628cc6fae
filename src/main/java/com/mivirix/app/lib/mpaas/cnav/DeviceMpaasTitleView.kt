/*
 * Builds the H5 title bar of a single device page, whose title always comes from the device's
 * name, not from text the container passes in. It inflates the device title layout, hides the
 * first main title view and shows the name in the second. A click on options1 runs the caller's
 * edit listener. Whether the option views show is decided once by the type string given to the
 * constructor, through showOptionMenu into showOptionMenu2. The background color picks the text
 * color and back arrow image as in the other title views.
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
import com.mivirix.net.device.abs.Device
import com.mivirix.tiny.R
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * device supplies every title shown; type, fixed here, decides the option views' visibility on
 * each showOptionMenu call.
 */
class DeviceMpaasTitleView(
    private val context: Context,
    private val device: Device,
    private val editClickListener: () -> Unit, private val isShow: Boolean, private val type: String
)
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
        // Inflated with the Activity's content view as parent when there is one, but not attached;
        // getContentView returns it.
        content = LayoutInflater.from(context).inflate(R.layout.device_h5_title, activity, false) as H5TitleBarFrameLayout

        content.contentBgView.color = Color.parseColor("#ff000000")

        mainTitleView = content.findViewById(R.id.mainTitle_dev)
        // Hidden; mainTitleView1 is the view that shows the device name.
        mainTitleView.visibility = View.GONE
        mainTitleView1 = content.findViewById(R.id.mainTitle_dev1)

        subTitleView = content.findViewById(app.oupespower.app.R.id.subTitle)

        //返回按钮
        btnBack = content.findViewById(app.oupespower.app.R.id.back)
        btnBack.setOnClickListener { invokePageBackEvent() }

        //选项Menu容器
        optionContainer = content.findViewById(app.oupespower.app.R.id.options)
        btHome = content.findViewById(com.mivirix.net.R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }
        options1 = content.findViewById(app.oupespower.app.R.id.options1)
        // Each tap on options1 runs the edit listener; the bar itself does nothing else on that
        // tap.
        options1.setOnClickListener{editClickListener()}
        // getTitle reads only the constructor's device, so it already gives the name here while
        // init runs.
        setTitle1(getTitle())
    }


    override fun getBackgroundColor(): Int {
        return content.contentBgView.color
    }

    override fun setBackgroundAlphaValue(alpha: Int) {
        content.contentBgView.alpha = alpha
    }


    override fun setBackgroundColor(color: Int) {
        // The mask keeps only RGB, so white at any alpha, e.g. 0x00FFFFFF, gets black text and the
        // dark arrow; any other color gets white text.
        if (color and 0xffffff == 0xffffff) {
            mainTitleView1.setTextColor(Color.BLACK)
            btnBack.setImageResource(app.oupespower.app.R.drawable.icon_arrow_black_back)
        } else {
            mainTitleView1.setTextColor(Color.WHITE)
            btnBack.setImageResource(app.oupespower.app.R.drawable.icon_arrow_back)
        }
        content.contentBgView.color = color

        // Called after the color is stored, so listeners reading getBackgroundColor see the new
        // value.
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        return if (device != null) {
            // A null deviceName becomes "", so the title views never receive null.
            device.deviceName ?: ""
        } else ""
    }

    /**
     * The title always comes from device.deviceName. A null name shows as "", as in getTitle.
     */
    override fun setTitle(text: String?) {
        mainTitleView.text = getTitle()
        setTitle1(getTitle())
    }

    fun setTitle1(text: String) {
        mainTitleView1.text = text
    }

    /**
     * Null is accepted; TextView shows null as empty text.
     */
    override fun setSubTitle(text: String?) {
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


    fun showOptionMenu2(show: Boolean, type: String) {
        // Only this exact, case-sensitive type string shows both option views; any other value
        // hides both.
        if (type.equals("bianjianniu")) {
            optionContainer.visibility = View.VISIBLE
            options1.visibility = View.VISIBLE
        } else {
            optionContainer.visibility = View.GONE
            options1.visibility = View.GONE
        }
    }

    override fun showOptionMenu(show: Boolean) {
        // Passes the constructor's type, so the visibility follows the page type on every call.
        showOptionMenu2(show, type)
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Index 1 gives options1, the edit button; any other index gives optionContainer.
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
     * Popups anchor on optionContainer, which showOptionMenu hides unless the type matches.
     */
    override fun getPopAnchor(): View {
        return optionContainer
    }
}
