/*
 * Renders the main view model's scene list as inflated cards and rebuilds every card each time
 * that list is emitted or the page resumes. Before drawing, each scene drops device and group
 * endpoints that DeviceManage cannot resolve. Tapping a card checks the scene, sends its commands
 * through SceneUtils, waits, and then shows a result dialog. A long press confirms, deletes the
 * scene through the repository, and then gives the view model the list without that scene.
 */
package com.mivirix.app.ui.page.main.index

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.plusAssign
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.utils.SceneUtils
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.AlertDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.SceneExecuteResultDialog
import com.mivirix.app.ui.page.main.index.scene.SceneCreateFragment
import com.mivirix.app.ui.page.main.index.scene.SceneEditFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.net.device.DeviceManage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_scene)
class SceneFragment : BaseVmFragment() {

    @BindView(R.id.screen_list)
    lateinit var uiSceneCon: ViewGroup
    @BindView(R.id.scene_scroll)
    lateinit var uiSceneScroll: NestedScrollView
    override fun onLazyLoad() {
        super.onLazyLoad()
        getMainVM().screenListData.observe(this) { updateUI(it) }
        // Renders any list that is already loaded, so cards appear without waiting for the next
        // emission.
        getMainVM().screenListData.value?.let { updateUI(it) }

        //更新场景列表
        getMainVM().updateSceneList(3)

        //检查刷新
        getMainVM().indexIsRefresh.observe(viewLifecycleOwner) {
            // Refresh requests count only while tab 1 is selected; a null tab is read as 0, so it
            // is ignored.
            if ((getMainVM().indexSelectTab.value ?: 0) == 1) {
                //刷新场景
                if (it) getMainVM().updateSceneList{
                    // The refresh flag is cleared in the update callback, so a later true can
                    // start another refresh.
                    getMainVM().indexIsRefresh.value = false
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On a return visit the cards are redrawn, which re-runs endpoint filtering against the
        // current DeviceManage state.
        if (mIsFirstLoaded) getMainVM().screenListData.value?.let { updateUI(it) }
    }


    /**
     * 更新列表
     */
    private fun updateUI(scenes:List<SceneNewPo>){
        // Old cards are cleared first; otherwise each emission would append a second copy of the
        // list.
        uiSceneCon.removeAllViews()
        //验证
        scenes.forEach { lpo ->
            //验证设备列表
            lpo.deviceEndpoint = lpo.deviceEndpoint.filter { DeviceManage.findDeviceById(it.deviceId) != null }
            //验证组列表
            lpo.deviceGroupEndpoint = lpo.deviceGroupEndpoint.filter { DeviceManage.findDeviceById(it.groupId) != null }
            // The filtering reassigns fields on the same objects the caller passed in, so the
            // filtered endpoints stay filtered in that list.
            addViewToScene(lpo)
        }
        //如果数据为空 显示空的视图
        if (scenes.isEmpty()) {
            //插入空列表的视图
            val listView = LayoutInflater.from(context).inflate(R.layout.empty_fragment_scene_list, uiSceneCon, false)
            uiSceneCon.addView(listView)
        }
    }

    /**
     * 设置列表
     */
    private fun addViewToScene(sceneNewPo: SceneNewPo){
        //插入屏幕列表的内容
        val listView = LayoutInflater.from(context).inflate(R.layout.item_screen_list, uiSceneCon, false)
        val s = listView.findViewById<TextView>(R.id.scene_name)
        s.text = sceneNewPo.sceneName

        val scenePoint = listView.findViewById<TextView>(R.id.scene_count)
        // Only endpoints that survived filtering are counted; 2 devices and 1 group give 3, which
        // is formatted into the card's count text.
        val num = sceneNewPo.deviceEndpoint.size + sceneNewPo.deviceGroupEndpoint.size
        scenePoint.text = String.format(scenePoint.context.getString(R.string.app_text516), num.toString())

        listView.findViewById<ImageView>(R.id.scene_more).setOnClickListener {
            // The scene's commands are sent before the editor opens.
            sendAllCmdOrder(sceneNewPo)
            skipToFragment(SceneEditFragment(sceneNewPo))
        }
        //设置背景图片
        listView.findViewById<ImageView>(R.id.scene_bg).setImageResource(sceneNewPo.bgRes)
        //点击事件
        listView.setOnClickListener {
            ToastUtils.cancel()
            if (sceneNewPo.isEmpty()) {
                AlertDialog(context, dialogContent = getString(R.string.app_text542)).showPopupWindow()
                return@setOnClickListener
            }
            // This runs after the empty check, so an empty scene gets the empty-scene alert rather
            // than the offline one.
            if (deviceIsAllOffline(sceneNewPo)){
                //该组所有设备均失联
                val str1 = String.format(getString(R.string.app_text547),sceneNewPo.sceneName)
                AlertDialog(context, dialogContent = str1).showPopupWindow()
                return@setOnClickListener
            }
            rxLifeScope.launch({
                sendAllCmdOrder(sceneNewPo)
                //延时一定的时间
                withContext(Dispatchers.IO){
                    // The 1.5 second pause runs inside the loading dialog's span, which covers
                    // both sending and waiting.
                    delay(1500)
                }
                //展示执行结果的dialog
                SceneExecuteResultDialog(this@SceneFragment,sceneNewPo).showPopupWindow()
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
        }
        //长按事件
        listView.setOnLongClickListener {
            ComfirmDialog(context, dialogContent = getString(R.string.device_list_fragment_text3), rightColor = getResColor(R.color.firmware_upgrade_prompt_bg), rightClick = {
                //删除场景
                rxLifeScope.launch({
                    // The local list is filtered only after the delete call's await returns.
                    getRepository().toDeleteScene(sceneNewPo.sceneId.toString()).await()
                    getMainVM().screenListData.value?.let {
                        // The inner it shadows the outer list; scenes are matched by sceneId, so
                        // every entry with that id is dropped.
                        getMainVM().setSceneList(it.filter { sceneNewPo.sceneId != it.sceneId })
                    }
                }, onStart = {
                    showLoadingDialog()
                }, onFinally = {
                    hideLoadingDialog()
                })
            }).showPopupWindow()
            //拦截事件
            true
        }

        uiSceneCon += listView

    }
    /**
     * 判断该场景中的设备是否全部失联
     */
    private fun deviceIsAllOffline(sceneNewPo: SceneNewPo):Boolean{
        // Returns false as soon as any device endpoint has checkOnline equal to 1, and the groups
        // are then skipped. An id that DeviceManage cannot resolve counts as offline. With 0
        // device endpoints and 0 group endpoints, the result is true.
        var flag = sceneNewPo.deviceEndpoint.filter {
            val dev = DeviceManage.findDeviceById(it.deviceId)
            dev?.checkOnline == 1
        }.isEmpty()
        if (flag){
            flag = sceneNewPo.deviceGroupEndpoint.filter {
                val dev = DeviceManage.findDeviceById(it.groupId)
                dev?.checkOnline == 1
            }.isEmpty()
        }
        return flag
    }
    /**
     * 发送场景中所有设备的命令
     */
    fun sendAllCmdOrder(sceneNewPo: SceneNewPo) {
        // Kept as a member so that both the tap and the more-button paths use one call.
        SceneUtils.sendAllCmdOrder(sceneNewPo)
    }

    /**
     * 创建场景
     */
    @PreventQuickOnClick(R.id.scene_add)
    fun onClickAdd() {
        skipToFragment(SceneCreateFragment())
    }
}
