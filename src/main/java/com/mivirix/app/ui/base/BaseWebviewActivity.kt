/*
 * Hosts one fragment handed over through a static slot and refreshes home-screen widgets when
 * paused. Callers set the fragment with setFragment before the activity starts. On a fresh start
 * initUI takes that fragment and adds it under a fixed tag. On recreation from saved state, initUI
 * finds the fragment again by that tag. Login results from Facebook are passed on before the
 * normal result handling.
 */
package com.mivirix.app.ui.base

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget

@LayoutId(app.oupespower.app.R.layout.activity_jump)
class BaseWebviewActivity : BaseActivity() {
    var fragmentClass: Class<out Fragment>? = null

    override fun initUI() {
        super.initUI()
        val fragment: Fragment?
        if (instanceState != null) {
            // The fragment manager has already restored the fragment added earlier, so adding it
            // again would give two copies.
            fragment = supportFragmentManager.findFragmentByTag("jump_fragment_tag")
        } else {
            fragment = JUMP_FRAGMENT
            // The slot is cleared right after it is read, so each handed-over fragment is shown at
            // most once and the static field stops holding it.
            JUMP_FRAGMENT = null
            if (fragment != null) {
                // fragmentClass is set only on a fresh start, so after recreation it stays null.
                fragmentClass = fragment.javaClass
                supportFragmentManager.beginTransaction().add(app.oupespower.app.R.id.fragment_con, fragment, "jump_fragment_tag").commit()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //facebook登录
        FaceBookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    companion object {
        private var JUMP_FRAGMENT: Fragment? = null
        @Synchronized
        fun setFragment(fragment: Fragment) {
            JUMP_FRAGMENT = fragment
        }
    }
    override fun onPause() {
        super.onPause()
        /**
         * 首页快捷widget位置
         */
        val context:Context = this
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)

        //设备刷新
        val quickControlAppWidget= QuickControlAppWidget()
        // Each of the three widget kinds is refreshed the same way: updateAppWidget with 0 and
        // true, then a broadcast with action "refresh".
        quickControlAppWidget.updateAppWidget(context, appWidgetManager, 0,true)
        //发送更新
        val updateintent1 = Intent()
        updateintent1.action = "refresh"
        context.sendBroadcast(updateintent1)

        //分组刷新
        val groupQuickControlAppWidget= GroupQuickControlAppWidget()
        groupQuickControlAppWidget.updateAppWidget(context, appWidgetManager, 0,true)
        //发送更新
        val updateintent2 = Intent()
        updateintent2.action = "refresh"
        context.sendBroadcast(updateintent2)

        //场景刷新
        val sceneQuickControlAppWidget= SceneQuickControlAppWidget()
        sceneQuickControlAppWidget.updateAppWidget(context, appWidgetManager, 0,true)
        //发送更新
        val updateintent3 = Intent()
        updateintent3.action = "refresh"
        context.sendBroadcast(updateintent3)
    }
}
