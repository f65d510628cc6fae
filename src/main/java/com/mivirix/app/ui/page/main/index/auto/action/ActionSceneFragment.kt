/*
 * Lets the user tick scenes that become target 3 direction models in the AutoUtils list. The
 * scenes and an optional model come in through the secondary constructor. onSaveInstanceState
 * writes them, together with the current selection, as JSON strings, and onLazyLoad parses them
 * back before building one row per scene. Row taps toggle entries in selectSceneModels.
 * onClickNext then copies that selection into AutoUtils and returns to the create or info page.
 */
package com.mivirix.app.ui.page.main.index.auto.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.DirectionModel
import com.mivirix.app.lib.utils.finishToActivity
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.main.index.auto.AutoInfoFragment
import com.mivirix.app.ui.page.main.index.auto.CreateAutoFragment
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_action_scene)
class ActionSceneFragment() : BaseVmFragment() {

    /**
     * This must be set by the secondary constructor or by restored state before onLazyLoad reads
     * it, or the lateinit access throws.
     */
    private lateinit var scenes: List<SceneNewPo>
    private var model: DirectionModel? = null
    /**
     * Holds the ticked scenes, matched to rows by targetId equal to the scene's sceneId as a
     * string.
     */
    private lateinit var selectSceneModels: MutableList<DirectionModel>

    /**
     * When Android recreates a fragment it uses the no-argument constructor. Values passed here
     * therefore survive recreation only through onSaveInstanceState.
     */
    constructor(scenes: List<SceneNewPo>, model: DirectionModel? = null) : this() {
        this.scenes = scenes
        this.model = model
    }

    /**
     * The keys written here are the ones onLazyLoad reads back. The model is written only when it
     * is non-null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("scenes", scenes.toJson())
        model?.let {
            outState.putString("model", it.toJson())
        }
        outState.putString("selectSceneModels", selectSceneModels.toJson())
    }

    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Restored values replace the constructor values. If the "model" or "selectSceneModels"
        // key is absent, that field keeps its current value.
        getInstanceState()?.let {
            scenes =
                JSONObject.parseArray(it.getString("scenes")).toJavaList(SceneNewPo::class.java)
            it.getString("model")?.apply {
                model = JSONObject.parseObject(it.getString("model"))
                    .toJavaObject(DirectionModel::class.java)
            }
            it.getString("selectSceneModels")?.apply {
                selectSceneModels =
                    JSONObject.parseArray(it.getString("selectSceneModels")).toJavaList(
                        DirectionModel::class.java
                    )
            }
        }
        // Without a restored selection, setUI sees the target 3 entries currently held by
        // AutoUtils.
        if (!this::selectSceneModels.isInitialized) {
            selectSceneModels =
                AutoUtils.getAutoDirectionModels().filter { it.target == 3 }.toMutableList()
        }
        ImmersionBar.with(this).statusBarDarkFont(true)
            .statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        view?.findViewById<View>(R.id.head_back)?.apply {
            setOnClickListener {
                activity?.finish()
            }
        }
        setUI(scenes)
    }

    private var currentSelectIv: ImageView? = null

    private fun setUI(scenes: List<SceneNewPo>) {

        for (scene in scenes) {
            val sceneView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_condition1, uiCondition, false)
            val checkImage = sceneView.findViewById<ImageView>(R.id.check_image)
            sceneView.findViewById<TextView>(R.id.name).text = scene.sceneName
            // Each tap toggles the scene's entry. For example, if sceneId 12 is selected, a tap
            // removes the entry with targetId "12" and shows the unselected icon. A second tap
            // adds a fresh DirectionModel with target 3, an empty payload and the scene name.
            sceneView.setOnClickListener {
                val directionModel =
                    selectSceneModels.find { it.targetId == scene.sceneId.toString() }
                if (directionModel == null) {
                    checkImage.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                    val dm = DirectionModel()
                    dm.target = 3
                    dm.targetId = scene.sceneId.toString()
                    dm.payload = JSONObject()
                    dm.name = scene.sceneName
                    selectSceneModels.add(dm)
                } else {
                    checkImage.setImageResource(R.mipmap.app_check_flag25_unselected)
                    selectSceneModels.remove(directionModel)
                }
            }
            uiCondition.addView(sceneView)

            // Rows already present in the selection show the selected icon when they are built.
            // Other rows keep the image their layout defines.
            selectSceneModels.find { it.targetId == scene.sceneId.toString() }?.apply {
                currentSelectIv = checkImage
                checkImage.setImageResource(R.mipmap.app_check_flag25_blue_selected)
            }

        }
    }

    @PreventQuickOnClick(R.id.next)
    fun onClickNext() {
        // A target 3 entry is removed when no selected model has its targetId. Other entries
        // are kept.
        AutoUtils.getAutoDirectionModels().removeAll { dm1 ->
            dm1.target == 3 && selectSceneModels.find { dm1.targetId == it.targetId } == null
        }
        // For example, suppose AutoUtils holds target 3 entries "5" and "7" and the selection is
        // "7" and "9". The removal above drops "5", and this loop then puts "7" and "9".
        for (dm in selectSceneModels) {
            AutoUtils.putDirection(dm)
        }
        // isAutoInfo decides which page to go back to. This is the same choice ActionGroupFragment
        // makes after a device tap.
        if (!AutoUtils.isAutoInfo()) {
            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
        } else {
            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)
        }
    }
}
