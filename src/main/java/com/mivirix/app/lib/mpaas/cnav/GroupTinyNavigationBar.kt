/*
 * Builds a custom mPaaS mini-program title bar for a device page, whose visible title always shows
 * the name from the Device passed in. The constructor inflates the layout and wires the back, home
 * and edit clicks. The framework then drives the bar through the AbsTitleView overrides. Text
 * passed to setTitle is stored in a hidden TextView, which getTitle and getMainTitleView expose,
 * while a second TextView shows the device name. setBackgroundColor keeps the visible title and
 * back icon readable against the bar colour.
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
import com.mivirix.app.lib.mpaas.audio.MicrophoneManage
import com.mivirix.net.device.abs.Device
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * editClickListener runs on each tap of options1, and device is read again on every setTitle call.
 */
class GroupTinyNavigationBar(private val context: Context, private val device: Device, private val editClickListener: ()-> Unit) : BaseAbsTitleView() {

    /**
     * 标题栏根布局[H5TitleBarFrameLayout]。
     */
    private val content: H5TitleBarFrameLayout

    /**
     * 页面标题（隐藏），实际标题由mainTitleView1显示
     */
    private val mainTitleView: TextView
    /**
     * This is the visible title, and only setTitle1 writes it, so what the user sees can differ
     * from what getTitle returns.
     */
    private val mainTitleView1: TextView

    /**
     * 副标题
     */
    private val subTitleView: TextView

    /**
     * 返回按钮
     */
    private val btnBack : ImageView

    private val optionContainer: View

    private val btHome: View

    private  val options1: View
    init {
        // 获取到根容器。
        val root: ViewGroup? = if (context is Activity) {
            // With an Activity, the content view is used only as the inflate parent so that layout
            // params are generated; the bar is not attached there. Any other Context inflates with
            // no parent.
            context.findViewById<View>(android.R.id.content) as ViewGroup
        } else {
            null
        }
        // 实例化自定义的titleBar的View
        content = LayoutInflater.from(context).inflate(com.mivirix.tiny.R.layout.device_h5_title, root, false) as H5TitleBarFrameLayout
        // The bar starts opaque black, and resetTitle returns it to this same colour.
        content.contentBgView.color = Color.parseColor("#ff000000")
        // 初始化主标题。
        mainTitleView = content.findViewById<View>(com.mivirix.tiny.R.id.mainTitle_dev) as TextView
        // This view is hidden but still written by setTitle, so getTitle returns the last string
        // the framework passed in.
        mainTitleView.visibility = View.GONE
        mainTitleView1 = content.findViewById<View>(com.mivirix.tiny.R.id.mainTitle_dev1) as TextView
        // 初始化副标题。
        subTitleView = content.findViewById<View>(app.oupespower.app.R.id.subTitle) as TextView
        // 获取返回按钮，并设置点击事件。
        btnBack = content.findViewById<ImageView>(app.oupespower.app.R.id.back)
        btnBack.setOnClickListener {
            // 点击事件，通知小程序触发navigateBack
            invokePageBackEvent()
            // This runs after the back event is sent, so any recording stops on each back tap.
            MicrophoneManage.stopRecordAudio()
        }
        optionContainer = content.findViewById<View>(app.oupespower.app.R.id.options)

        btHome = content.findViewById<View>(com.mivirix.net.R.id.home)
        btHome.setOnClickListener {
            // 点击事件，通知小程序触发首页点击事件
            invokeHomeClickEvent()
        }

        options1 = content.findViewById<View>(app.oupespower.app.R.id.options1)
        options1.setOnClickListener {
            editClickListener.invoke()
        }
        // Seeds the visible title from title, which is read before any setTitle call; the first
        // setTitle replaces it with the device name.
        setTitle1(title)
    }

    /**
     * 获取当前背景色
     */
    override fun getBackgroundColor(): Int {
        return content.contentBgView.color
    }

    /**
     * 设置背景透明度
     */
    override fun setBackgroundAlphaValue(i: Int) {
        // i goes straight to the background drawable's alpha, with no range check here.
        content.contentBgView.alpha = i
    }

    /**
     * 设置背景色
     */
    override fun setBackgroundColor(i: Int) {
        // 背景色的RGB部分为白色时使用黑色标题和返回图标，否则使用白色。
        if ((i and 0xffffff) == 0xffffff) {
            // For example, 0xFFFFFFFF and 0x80FFFFFF both mask to 0xFFFFFF and get opaque black
            // text (0xFF000000), while 0xFFFEFFFF does not and gets opaque white (0xFFFFFFFF); the
            // alpha bits never affect the choice.
            mainTitleView1.setTextColor(-0x1000000)
            btnBack.setImageResource(app.oupespower.app.R.drawable.icon_arrow_black_back)
        } else {
            mainTitleView1.setTextColor(-0x1)
            btnBack.setImageResource(app.oupespower.app.R.drawable.icon_arrow_back)
        }
        content.contentBgView.color = i
        // Runs last, once the text colour, icon and background colour are all updated.
        notifyTitleBarChanged()
    }

    /**
     * 获取主标题内容
     */
    override fun getTitle(): String {
        return mainTitleView.text.toString()
    }

    /**
     * 主标题固定显示设备名称
     */
    override fun setTitle(s: String) {
        // The visible text ignores s and always shows the device name; a null name shows as "".
        mainTitleView.text = s
        setTitle1(device.getDeviceName() ?: "")
    }

    fun setTitle1(s: String) {
        mainTitleView1.text  = s
    }

    /**
     * 设置副标题内容
     */
    override fun setSubTitle(s: String) {
        subTitleView.text = s
    }

    /**
     * 获取主标题View
     */
    override fun getMainTitleView(): TextView {
        return mainTitleView
    }

    /**
     * 获取副标题View
     */
    override fun getSubTitleView(): TextView {
        return subTitleView
    }

    /**
     * 重置标题内容（背景色）
     */
    override fun resetTitle() {
        // Only the background colour is reset; the title colour and back icon keep whatever
        // setBackgroundColor last set.
        content.contentBgView.color = Color.parseColor("#ff000000")
    }

    /**
     * 获取主标题栏容器
     */
    override fun getContentView(): View {
        return content
    }

    /**
     * 是否展示navigateBack的button
     */
    override fun showBackButton(b: Boolean) {
        // 此处直接设置为true
        btnBack.visibility = View.VISIBLE
    }

    override fun showBackHome(b: Boolean) {
        // Unlike the back button, the home button follows b.
        btHome.visibility = if(b) View.VISIBLE else View.GONE
    }

    /**
     * 始终显示两个菜单容器
     */
    override fun showOptionMenu(b: Boolean) {
        // b is not read, so both containers stay visible whatever the framework asks.
        optionContainer.visibility = View.VISIBLE
        options1.visibility = View.VISIBLE
    }

    /**
     * 获取MenuContainer，传1返回options1，否则返回optionContainer
     */
    override fun getOptionMenuContainer(i: Int): View {
        // For example, 1 gives options1, while 0, 2 or any other index gives optionContainer.
        return if (i == 1) options1 else optionContainer
    }

    /**
     * 遍历前两个菜单项，不做实际绑定。
     */
    override fun setOptionMenu(
        reset: Boolean,
        override: Boolean,
        isTinyApp: Boolean,
        menus: List<AbsTitleView.MenuData>
    ) {
        var i = 0
        // Looks at no more than the first two entries, and an empty list skips the loop; no view
        // is changed either way.
        while (i < menus.size && i < 2) {
            val option = menus[i]
            // 将小程序菜单栏中数据取出
            if (isTinyApp) {
                TextUtils.isEmpty(option.icon)
            }
            i++
        }
    }

    /**
     * Title bar的anchor View，用于以某个view为基准展示PopupWindow。
     */
    override fun getPopAnchor(): View {
        // Popups anchor to optionContainer, which showOptionMenu keeps visible.
        return optionContainer
    }

    /**
     * 设置title Icon，此处不处理。
     */
    override fun setTitleImage(bitmap: Bitmap) {
    }

    /**
     * 是否展示关闭按钮，此处不处理。
     */
    override fun showCloseButton(b: Boolean) {
    }

    /**
     * Title bar是否展示小程序Loading，此处不处理。
     */
    override fun showTitleLoading(b: Boolean) {
    }

}
