/*
 * Shows a bottom sheet of sixteen scene backgrounds in a two-column grid, with a checkmark on the
 * one whose value equals currentSelectIndex. A tap on a cell stores that cell's value, reports it
 * through selectCallback and redraws the grid. The dialog closes only through its own
 * outside-touch tracking: isClickOutDown is set by a down in onOutSideTouch, cleared by a down in
 * onInterceptTouchEvent, and checked on an outside up.
 */
package com.mivirix.app.ui.page.alert

import android.animation.Animator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.oupespower.app.R

import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SceneUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseDialog
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.ZqsBaseQuickAdapter
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.common.utils.Lg

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(value = R.layout.dialog_select_scenebg)
class SelectSceneBgDialog(private val fragment: BaseFragment, var currentSelectIndex: Int, val selectCallback: (index: Int) -> Unit) :
    BaseDialog(fragment) {

    @BindView(R.id.scene_list)
    lateinit var uiList: RecyclerView

    /**
     * Filled in onViewCreated with the values 1 to 16; each value serves both as the scene key and
     * as the id compared with currentSelectIndex.
     */
    var sceneBgData = mutableListOf<Int>()
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // For i from 0 to 15 the loop adds i + 1, so the first cell holds 1 and the last holds 16.
        for (i in 0..15) {
            sceneBgData.add(i + 1)
        }
        val adapter = SceneBgAdapter()
        adapter.setNewInstance(sceneBgData)
        uiList.adapter = adapter
        uiList.layoutManager = GridLayoutManager(uiList.context, 2)
        // Outside-dismiss and outside-touchable are both passed false here; an outside tap is
        // acted on in onOutSideTouch instead.
        this.setOutSideDismiss(false)
        this.setOutSideTouchable(false)
    }

    inner class SceneBgAdapter : ZqsBaseQuickAdapter<Int, ZqsBaseViewHolder<Int>>() {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ZqsBaseViewHolder<Int> {
            val inflate = LayoutInflater.from(context).inflate(R.layout.item_scene_bg_list, parent, false)
            return object : ZqsBaseViewHolder<Int>(inflate) {
                var uiBgView: ImageView = itemView.findViewById(R.id.bg_view)
                var uiCbView: ImageView = itemView.findViewById(R.id.bg_cb)

                override fun bind(data: Int, position: Int) {
                    super.bind(data, position)
                    itemView.setOnClickListener {
                        // This stores the item's value rather than its position, so a tap on the
                        // first cell sets 1. The full refresh then rebinds every cell, which hides
                        // the old checkmark and shows the new one.
                        currentSelectIndex = data
                        selectCallback(data)
                        uiList.adapter?.notifyDataSetChanged()
                    }
                    // The scene value is passed as a string, so the third cell asks SceneUtils for
                    // "3".
                    GlideApp.with(itemView).load(SceneUtils.getSceneRes(data.toString())).into(uiBgView)
                    if (data == currentSelectIndex) {
                        GlideApp.with(itemView).load(R.mipmap.app_check_flag25_blue_selected).into(uiCbView)
                        uiCbView.visibility = View.VISIBLE
                    } else {
                        uiCbView.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * An outside up dismisses the dialog only while this is true.
     */
    private var isClickOutDown = false
    override fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:${event?.action} ${touchInMask}")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown = true
            }

            MotionEvent.ACTION_MOVE -> {

            }
            MotionEvent.ACTION_UP -> {

                // For example, a down and an up that both reach onOutSideTouch dismiss the dialog.
                // If a later down is seen by onInterceptTouchEvent, the flag is cleared, so an up
                // without a fresh outside down leaves the dialog open.
                if (isClickOutDown) dismiss()
            }
        }

        return super.onOutSideTouch(event, touchInMask)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:${event?.action}")
        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:${event?.action}")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickOutDown = false
            }

            MotionEvent.ACTION_UP -> {
            }
        }

        return super.onInterceptTouchEvent(event)
    }

    /**
     * The dialog slides in from the bottom on show and, in onCreateDismissAnimator, slides back
     * out to the bottom.
     */
    override fun onCreateShowAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        val toDismiss = AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
        return toDismiss
    }
}
