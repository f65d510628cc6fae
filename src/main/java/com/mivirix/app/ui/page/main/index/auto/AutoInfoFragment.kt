/*
 * Edits one saved automation: it loads the automation into the shared AutoUtils state, shows its
 * conditions and actions as rows, and sends the edited form back to the server. The automation
 * comes from the constructor or from the saved-state bundle, and onLazyLoad copies it into
 * AutoUtils. updateUI rebuilds both lists from AutoUtils every time the fragment resumes, so edits
 * made in dialogs or pages opened through SkipUtils appear when the user returns. onClickSave
 * checks the name and the AutoUtils arrays, posts them with the local fullfill value, and closes
 * the activity. onDestroy clears AutoUtils, so anything not saved is lost.
 */
package com.mivirix.app.ui.page.main.index.auto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.lib.http.HttpModel
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.app.lib.mpaas.cnav.AutoTinyTitleView
import com.mivirix.app.lib.mpaas.cnav.SceneTinyTitleView
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.ConditionModel
import com.mivirix.app.lib.utils.DirectionModel
import com.mivirix.app.lib.utils.GetDevicePropertyUtils
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.lib.utils.verifyAutoForm
import com.mivirix.app.lib.utils.verifyAutoName
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.OnClicks
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.AutoAddActionDialog
import com.mivirix.app.ui.page.alert.AutoAddConditionDialog
import com.mivirix.app.ui.page.alert.AutoSelectConditionDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.app.ui.page.main.index.auto.action.ActionSceneFragment
import com.mivirix.app.ui.page.main.index.auto.condition.ConditionPage1Fragment
import com.mivirix.app.ui.page.main.index.auto.condition.ConditionPage2Fragment
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage

/**
 * The no-arg constructor leaves missions unset, so onLazyLoad must find it in instanceState;
 * otherwise the first read of missions throws.
 */
@LayoutId(R.layout.fragment_auto_info)
class AutoInfoFragment : BaseVmFragment {
    /**
     * Set by the second constructor or restored from the JSON that onSaveInstanceState writes; its
     * missionId identifies the automation when saving.
     */
    lateinit var missions: MissionsPo

    /**
     * Sent in the save payload. It starts from missions in onLazyLoad; after that only the and/or
     * dialog changes it.
     */
    private var fullfill = "0"
    /**
     * Pending name shown in the header and sent on save. Empty means not loaded yet, so updateUI
     * copies missions.name into it; an empty missions.name is copied again on every rebuild.
     */
    private var name = ""

    /**
     * Used when the system recreates the fragment; missions then comes only from the saved bundle.
     */
    constructor() : super()

    constructor(missions: MissionsPo) : super() {
        this.missions = missions
    }


    @BindView(R.id.auto_condition_name)
    lateinit var uiName: TextView

    @BindView(R.id.condition_and_or)
    lateinit var uiConditionAndOr: TextView

    @BindView(R.id.condition_list_con)
    lateinit var uiCondition: ViewGroup

    @BindView(R.id.action_list_con)
    lateinit var uiDirection: ViewGroup

    @BindView(R.id.condition_tip)
    lateinit var uiConditionTip: View

    @BindView(R.id.direction_tip)
    lateinit var uiDirectionTip: View

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept as a JSON string so onLazyLoad can parse it back into a MissionsPo after
        // recreation.
        outState.putString("missions", missions.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A restored bundle replaces any missions passed to the constructor.
        instanceState?.let {
            missions = JSONObject.parseObject(it.getString("missions")).toJavaObject(MissionsPo::class.java)
        }
        // The stored int becomes the string sent on save, e.g. 0 becomes "0".
        fullfill = missions.fullfill.toString()

        ImmersionBar.with(this).statusBarDarkFont(true)
            .statusBarView(view?.findViewById<View>(R.id.head_full_screen))
            .init()

        // Going back closes the activity without saving, and onDestroy then clears the edits.
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener { activity?.finish() }

        AutoUtils.setAutoInfo(true)
        // Fills AutoUtils' condition and action lists from missions; updateUI, the edit pages and
        // onClickSave all read those lists.
        AutoUtils.initAutoModel(missions)
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume so that changes made on pages opened from here show
        // up on return.
        updateUI()
    }

    fun updateUI() {
        // The first rebuild takes the name from missions; later rebuilds keep a pending rename.
        if (name.isEmpty()) name = missions.name
        uiName.setText(name)
        // Label choice: a fullfill of 0 shows app_text2028, any other value shows app_text2032.
        uiConditionAndOr.setText(if (missions.fullfill == 0) getString(R.string.app_text2028) else getString(R.string.app_text2032))


        // All rows are removed and inflated again, so repeated calls never add the same rows
        // twice. The tip is shown only while the list is empty.
        uiCondition.removeAllViews()
        if (AutoUtils.autoConditionModels.isEmpty()) {
            uiConditionTip.visibility = View.VISIBLE
        } else {
            uiConditionTip.visibility = View.GONE
        }
        for (index in 0 until AutoUtils.autoConditionModels.size) {
            val view =
                LayoutInflater.from(requireContext()).inflate(R.layout.item_auto_condition, uiCondition, false)
            val model = AutoUtils.autoConditionModels[index]
            view.tag = model
            view.setOnClickListener {
                clickConditionItem(model)
            }
            view.setOnLongClickListener {
                // A long press asks for confirmation, removes the model from AutoUtils, and
                // rebuilds both lists.
                ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmCondition(model)
                    updateUI()
                }).showPopupWindow()
                true
            }


            val ivConditionIcon = view.findViewById<ImageView>(R.id.condition_icon)
            if (ivConditionIcon != null) {
                // cndType 0 means a device condition, so the icon comes from the device's model.
                // Any other type uses a weather icon looked up by keyName, with "" when keyName is
                // null.
                if (model.cndType == 0) {
                    GlideApp.with(this).load(DeviceManage.findDeviceById(model.deviceId)?.getDeviceModelIcon()).into(ivConditionIcon)
                } else {
                    GlideApp.with(this).load(AutoUtils.getWeatherIcon(model.keyName ?: "")).into(ivConditionIcon)
                }
            }
            val tvConditionName = view.findViewById<TextView>(R.id.auto_dev_name)
            if (tvConditionName != null) {
                tvConditionName.text = model.showText
            }
            uiCondition.addView(view)
        }


        uiDirection.removeAllViews()
        if (AutoUtils.autoDirectionModels.isEmpty()) {
            uiDirectionTip.visibility = View.VISIBLE
        } else {
            uiDirectionTip.visibility = View.GONE
        }
        for (index in 0 until AutoUtils.autoDirectionModels.size) {

            val view =
                LayoutInflater.from(requireContext()).inflate(R.layout.item_auto_condition, uiCondition, false)
            val model = AutoUtils.autoDirectionModels[index]
            view.setOnClickListener {
                clickDirectionItem(model)
            }

            view.setOnLongClickListener {
                ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmDirection(model)
                    updateUI()
                }).showPopupWindow()
                true
            }

            val ivDirectionIcon = view.findViewById<ImageView>(R.id.condition_icon)
            if (ivDirectionIcon != null) {
                // Icon choice: target 1 or 2 loads the target device's model icon, 3 loads the
                // scene icon, and any other value loads the app logo.
                if (model.target == 1 || model.target == 2) {
                    GlideApp.with(this).load(DeviceManage.findDeviceById(model.targetId)?.getDeviceModelIcon())
                        .into(ivDirectionIcon)
                } else if (model.target == 3) {
                    GlideApp.with(this).load(R.mipmap.app_auto_scene).into(ivDirectionIcon)
                } else {
                    GlideApp.with(this).load(R.mipmap.app_logo).into(ivDirectionIcon)
                }
            }
            val tvConditionName = view.findViewById<TextView>(R.id.auto_dev_name)
            if (tvConditionName != null) {
                tvConditionName.text = model.showName
            }
            uiDirection.addView(view)
        }


    }

    /**
     * 点击了某个条件
     */
    private fun clickConditionItem(model: ConditionModel) {

        // Reading copyModel throws UninitializedPropertyAccessException when the condition data
        // for this device model has not been loaded yet; the catch below fetches that data and
        // retries.
        try {
            if (model.valueType == 1) {
                SkipUtils.skip(ConditionPage1Fragment(model.copyModel))
            } else {
                SkipUtils.skip(ConditionPage2Fragment(model.copyModel))
            }
        } catch (e: UninitializedPropertyAccessException) {
            // condition data of this device model is not loaded yet: fetch it, then open the page
            if (model.deviceModelId != null) {
                // The four lambdas are the work, the error toast, and showing and hiding the
                // loading dialog at start and end. If deviceModelId is null, the tap does nothing.
                rxLifeScope.launch({
                    model.deviceModelId!!.let {
                        val empile = HttpModel.getAutoDeviceConditionById(it).await()
                        // The fetched data is stored in AutoUtils first, so the copyModel read
                        // below and later taps no longer throw.
                        AutoUtils.updateCondition(it, empile)
                        if (model.valueType == 1) {
                            SkipUtils.skip(ConditionPage1Fragment(model.copyModel))
                        } else {
                            SkipUtils.skip(ConditionPage2Fragment(model.copyModel))
                        }
                    }

                }, {
                    ToastUtils.show(it.message)
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }

        }


    }

    /**
     * 点击了某个动作
     */
    private fun clickDirectionItem(model: DirectionModel) {
        // Target 1 is a single device: an offline device (checkOnline other than 1) only shows a
        // toast. For an online device, the chosen property v1 replaces the action through
        // putDirection and the lists are rebuilt.
        if (model.target == 1) {
            DeviceManage.findDeviceById(model.targetId)?.let { device ->
                //具体设备
                if (device.checkOnline != 1) {
                    ToastUtils.show(getString(R.string.app_text2016))
                } else {
                    device.openSceneMpass(AutoTinyTitleView(requireContext()) {
                        GetDevicePropertyUtils.getDeviceProperty(lifecycle, device,
                            { v1, v2 ->
                                AutoUtils.putDirection(v1)
                                updateUI()
                            },
                            { showLoadingDialog() },
                            { hideLoadingDialog() },
                            { ToastUtils.show(it.message) })
                    })
                }
            }


        } else if (model.target == 2) {
            //分/组设备
            DeviceManage.findDeviceById(model.targetId)?.let { device ->
                device.openSceneMpass(SceneTinyTitleView(requireContext()) {
                    // Group targets are opened without an online check; the result goes through
                    // the same putDirection and rebuild path.
                    GetDevicePropertyUtils.getGroupPerperty(lifecycle, device) { v1, v2 ->
                        AutoUtils.putDirection(v1)
                        updateUI()
                    }
                })
            }
        } else if (model.target == 3) {
            //场景
            CozyLifeApplication.mainVM.screenListData.value?.apply {
                // The scene list cached in mainVM is used when present. When it is null, the list
                // is fetched, cached through setSceneList, and then the scene page opens.
                SkipUtils.skip(ActionSceneFragment(this, model))
            } ?: let {
                rxLifeScope.launch({
                    val sceneList = repository.getSceneNewList().await()
                    CozyLifeApplication.mainVM.setSceneList(sceneList)
                    SkipUtils.skip(ActionSceneFragment(sceneList, model))
                }, {
                    ToastUtils.show(it.message)
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }


        }
    }

    /**
     * 重命名
     */
    @OnClicks(OnClick(R.id.auto_name_edit), OnClick(R.id.head_title))
    fun onConditionEdit() {
        // A rename only changes the local name and the header; nothing is sent until save.
        // verifyAutoName returns null for a valid name and an error message otherwise.
        EditDialog(this, null, null,
            getString(R.string.app_text168), null, onFinish = {
                if (verifyAutoName(it) == null) {
                    name = it
                    uiName.text = it
                } else {
                    ToastUtils.show(verifyAutoName(it))
                }
            }, text = name).showPopupWindow()
    }

    /**
     * 选择满足条件的方式
     */
    @OnClick(R.id.condition_and_or_con)
    fun onSelectCondition() {
        // The dialog returns the value to send (s) and its label (s2); only the local fullfill and
        // the label change, while missions keeps its loaded value.
        AutoSelectConditionDialog(requireContext()) { s, s2 ->
            fullfill = s
            uiConditionAndOr.text = s2
        }.showPopupWindow()
    }

    /**
     * 添加条件
     */
    @OnClicks(OnClick(R.id.condition_con), OnClick(R.id.condition_add))
    fun onAddCondition() {
        // The dialog works on AutoUtils; the new condition appears when onResume calls updateUI
        // again.
        AutoAddConditionDialog(requireContext()).showPopupWindow()
    }

    /**
     * 添加动作
     */
    @OnClicks(OnClick(R.id.direction_con), OnClick(R.id.direction_add))
    fun onAddAction() {
        // Same as onAddCondition, but for actions.
        AutoAddActionDialog(requireContext()).showPopupWindow()
    }

    /**
     * 点击了保存
     */
    @OnClick(R.id.head_save)
    fun onClickSave() {
        // verifyAutoForm returns an error message, which is shown, or null, in which case the form
        // is posted.
        verifyAutoForm(name, AutoUtils.conditionArrays, AutoUtils.directionArrays)?.apply {
            ToastUtils.show(this)
        } ?: let {
            rxLifeScope.launch({
                repository.toUpdateAuto(JSONObject().apply {
                    put("name", name)
                    // switch is always sent as 1, whatever state the automation had before.
                    put("switch", 1)
                    put("fullfill", fullfill)
                    put("mission_id", missions.missionId)
                    put("conditions", AutoUtils.conditionArrays)
                    put("directions", AutoUtils.directionArrays)
                }).await()
                // The shared automation list is refreshed before the activity closes. On failure
                // the screen stays open with the edits kept.
                mainVM.updateAutoList()
                activity?.finish()
            }, {
                ToastUtils.show(it.message)
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // AutoUtils holds the edit state outside this fragment, so it is cleared here to keep it
        // from leaking into the next automation opened.
        AutoUtils.clearData()
    }

}
