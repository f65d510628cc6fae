/*
 * Builds a custom mPaaS mini-program title bar for a scene page, which shows the framework's title
 * as given and can offer a save action. The constructor inflates the scene layout, wires the back,
 * home and save clicks, and sets the save text's visibility once from isShowSave. The framework
 * then drives the bar through the AbsTitleView overrides. setBackgroundColor keeps the title and
 * back icon readable, and the option menu container is always options1, with no menu items bound.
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
 * isShowSave is read only in init, so it cannot change after construction, and it defaults to
 * true.
 */
class SceneTinyTitleView(private val context: Context,isShowSave: Boolean = true, private val saveClickListener: ()-> Unit) : BaseAbsTitleView() {

    /**
     * 标题栏根布局[H5TitleBarFrameLayout]。
     */
    private val content: H5TitleBarFrameLayout

    /**
     * 页面标题
     */
    private val mainTitleView: TextView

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
            // The content view is used only as the inflate parent for layout params; the bar is
            // not attached to it.
            context.findViewById<View>(android.R.id.content) as ViewGroup
        } else {
            null
        }
        // 实例化自定义的titleBar的View
        content = LayoutInflater.from(context).inflate(R.layout.h5_scene_title_layout, root, false) as H5TitleBarFrameLayout
        content.contentBgView.color = Color.parseColor("#ff000000")
        // 初始化主标题。
        mainTitleView = content.findViewById<View>(R.id.mainTitle) as TextView
        // 初始化副标题。
        subTitleView = content.findViewById<View>(R.id.subTitle) as TextView
        // 获取返回按钮，并设置点击事件。
        btnBack = content.findViewById<ImageView>(R.id.back)
        btnBack.setOnClickListener {
            // 点击事件，通知小程序触发navigateBack
            invokePageBackEvent()
        }
        optionContainer = content.findViewById<View>(R.id.options)

        btHome = content.findViewById<View>(com.mivirix.net.R.id.home)
        btHome.setOnClickListener {
            // 点击事件，通知小程序触发首页点击事件
            invokeHomeClickEvent()
        }

        options1 = content.findViewById<View>(R.id.options1)
        val saveTv = content.findViewById<TextView>(R.id.save_tv)
        // saveClickListener runs first and close() is called after it returns, so the listener's
        // work happens before close().
        saveTv.setOnClickListener {
            saveClickListener.invoke()
            close()
        }
        // GONE rather than INVISIBLE, so a hidden save text takes no space in the bar.
        if(isShowSave){
            saveTv.visibility = View.VISIBLE
        }else{
            saveTv.visibility = View.GONE
        }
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
        // i is written straight to the background drawable's alpha, with no range check here.
        content.contentBgView.alpha = i
    }

    /**
     * 设置背景色
     */
    override fun setBackgroundColor(i: Int) {
        // 背景色的RGB部分为白色时使用黑色标题和返回图标，否则使用白色。
        if ((i and 0xffffff) == 0xffffff) {
            // For example, 0xFFFFFFFF masks to 0xFFFFFF and gets black text with the black arrow,
            // while 0xFF000000 gets white text (0xFFFFFFFF) with the other arrow.
            mainTitleView.setTextColor(-0x1000000)
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
        } else {
            mainTitleView.setTextColor(-0x1)
            btnBack.setImageResource(R.drawable.icon_arrow_back)
        }
        content.contentBgView.color = i
        notifyTitleBarChanged()
    }

    /**
     * 获取主标题内容
     */
    override fun getTitle(): String {
        // Returns the text last given to setTitle, or the layout's own text if setTitle has not
        // run yet.
        return mainTitleView.text.toString()
    }

    /**
     * 设置主标题内容
     */
    override fun setTitle(s: String) {
        mainTitleView.text = s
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
        // Only the background is reset; the title colour and back icon keep their last state.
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
        // The home button follows b, while showBackButton always shows the back button.
        btHome.visibility = if(b) View.VISIBLE else View.GONE
    }

    /**
     * 隐藏optionContainer，显示options1
     */
    override fun showOptionMenu(b: Boolean) {
        // b is not read, so every call hides optionContainer and shows options1.
        optionContainer.visibility = View.GONE
        options1.visibility = View.VISIBLE
    }

    /**
     * 获取MenuContainer，始终返回options1
     */
    override fun getOptionMenuContainer(i: Int): View {
        // i is not read, so any index, 0 or 1 alike, yields options1.
        return options1
    }

    /**
     * 不绑定菜单。
     */
    override fun setOptionMenu(
        reset: Boolean,
        override: Boolean,
        isTinyApp: Boolean,
        menus: List<AbsTitleView.MenuData>
    ) {
    }

    /**
     * Title bar的anchor View，用于以某个view为基准展示PopupWindow。
     */
    override fun getPopAnchor(): View {
        // Popups anchor to optionContainer, which showOptionMenu keeps GONE, rather than to
        // options1.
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
