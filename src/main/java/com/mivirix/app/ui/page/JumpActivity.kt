/*
 * A host activity that shows one fragment handed to it through a static slot. A caller stores the
 * fragment with setFragment and then starts the activity. On first creation initUI takes the
 * fragment, empties the slot and adds the fragment under a fixed tag. After recreation it only
 * finds the restored fragment by that tag. Activity results go to the Facebook login manager, and
 * each pause refreshes the device, group and scene quick-control widgets.
 */
package com.mivirix.app.ui.page

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.facebookLogin.FaceBookLoginManager
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.mivirix.app.ui.base.BaseActivity

@LayoutId(R.layout.activity_jump)
class JumpActivity : BaseActivity() {

    /**
     * Holds the class name of the hosted fragment; it stays uninitialized when no fragment was
     * pending or found, and reading it then throws.
     */
    lateinit var activityTag: String

    companion object {
        /**
         * Call this before starting the activity; a second call before initUI replaces the earlier
         * fragment.
         */
        @Synchronized
        fun setFragment(fragment: Fragment) {
            JUMP_FRAGMENT = fragment
        }

        /**
         * Static slot, emptied when an activity takes its fragment.
         */
        private var JUMP_FRAGMENT: Fragment? = null
    }

    override fun initUI() {
        super.initUI()
        //重建时Fragment由FragmentManager自行恢复
        if (instanceState!=null){
            // Uses the same tag as the add below, so activityTag names the fragment that the
            // FragmentManager restored.
            supportFragmentManager.findFragmentByTag("jump_fragment_tag")?.let { activityTag = it.javaClass.name }
        }
        else JUMP_FRAGMENT.also { JUMP_FRAGMENT = null }?.apply {
            activityTag = this.javaClass.name
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_con, this, "jump_fragment_tag")
                .commit()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The login manager sees every result before the superclass passes it on to fragments.
        FaceBookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()

        //退出界面时更新设备控件
        val context = this
        val manager = AppWidgetManager.getInstance(context)
        val quickWidget = QuickControlAppWidget()
        // Runs on every pause, not only when the activity finishes, so the widgets also refresh
        // when another screen covers this one.
        quickWidget.updateAppWidget(context, manager, 0, true)
        val intent = Intent()
        intent.action = "refresh"
        // The broadcast carries only the "refresh" action, so receivers must match on that string;
        // each of the three blocks sends one per pause.
        this.sendBroadcast(intent)
        //退出界面时更新群组控件
        val groupContext = this
        val groupManager = AppWidgetManager.getInstance(groupContext)
        val groupQuickWidget = GroupQuickControlAppWidget()
        groupQuickWidget.updateAppWidget(groupContext, groupManager, 0, true)
        val groupIntent = Intent()
        groupIntent.action = "refresh"
        this.sendBroadcast(groupIntent)
        //退出界面时更新场景控件
        val sceneContext = this
        val sceneManager = AppWidgetManager.getInstance(sceneContext)
        val sceneQuickWidget = SceneQuickControlAppWidget()
        sceneQuickWidget.updateAppWidget(sceneContext, sceneManager, 0, true)
        val sceneIntent = Intent()
        sceneIntent.action = "refresh"
        this.sendBroadcast(sceneIntent)

    }
}
