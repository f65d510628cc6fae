/*
 * Builds a new automation from conditions and actions kept in the shared AutoUtils store and saves
 * it through the repository. updateUI wipes and redraws both lists from AutoUtils on every
 * onResume and after each delete or property pick, so changes made while another page was on top
 * appear when this page returns. Tapping a row opens an editor for that item, and long-pressing it
 * deletes the item after a confirmation. Save checks the name, conditions and actions, posts them
 * as JSON, refreshes the main automation list and closes the activity. onDestroy clears AutoUtils,
 * so the shared store must not be relied on after this fragment is gone.
 */
package com.mivirix.app.ui.page.main.index.auto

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
import com.mivirix.app.lib.mpaas.cnav.AutoTinyTitleView
import com.mivirix.app.lib.mpaas.cnav.SceneTinyTitleView
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.DirectionModel
import com.mivirix.app.lib.utils.GetDevicePropertyUtils
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.OnClicks
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.openSceneMpass
import com.mivirix.app.lib.utils.verifyAutoForm
import com.mivirix.app.lib.utils.verifyAutoName
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.AutoAddActionDialog
import com.mivirix.app.ui.page.alert.AutoAddConditionDialog
import com.mivirix.app.ui.page.alert.AutoSelectConditionDialog
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.app.ui.page.main.index.auto.action.ActionSceneFragment
import com.mivirix.app.ui.page.main.index.auto.condition.ConditionPage1Fragment
import com.mivirix.app.ui.page.main.index.auto.condition.ConditionPage2Fragment
import com.mivirix.net.device.DeviceManage

@LayoutId(R.layout.fragment_auto_create)
class CreateAutoFragment : BaseVmFragment() {
    @BindView(R.id.auto_condition_name)
    lateinit var uiName: TextView

    @BindView(R.id.condition_list_con)
    lateinit var uiCondition: ViewGroup

    @BindView(R.id.condition_and_or)
    lateinit var uiConditionAndOr: TextView

    @BindView(R.id.condition_tip)
    lateinit var uiConditionTip: View

    @BindView(R.id.action_list_con)
    lateinit var uiDirection: ViewGroup

    @BindView(R.id.direction_tip)
    lateinit var uiDirectionTip: View

    /**
     * Starts empty and is filled either by the edit dialog or by the first condition row's text;
     * updateUI fills it only while it is blank, so a name the user typed is kept.
     */
    private var name: String = ""
    /**
     * Nothing in this fragment changes this value, so save always sends 1.
     */
    private var switch: Int = 1
    /**
     * Set from the value returned by AutoSelectConditionDialog and sent as the "fullfill" field;
     * it stays "0" until the user picks an option.
     */
    private var fullfill = "0"


    /**
     * Gives the status bar dark icons, using head_full_screen as its spacer view, and makes the
     * header back button finish the whole activity, not just this fragment.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(view?.findViewById<View>(R.id.head_full_screen))
            .init()
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        AutoUtils.setAutoInfo(false)
    }

    fun updateUI() {
        // Redrawing from scratch keeps the rows in step with AutoUtils; without removeAllViews,
        // every resume would append duplicates.
        uiCondition.removeAllViews()
        val autoConditionModels = AutoUtils.getAutoConditionModels()
        if (autoConditionModels.isEmpty()) {
            uiConditionTip.visibility = View.VISIBLE
        } else {
            uiConditionTip.visibility = View.GONE
        }
        for (i in 0 until autoConditionModels.size) {
            val view =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_auto_condition, uiCondition, false)
            val model = autoConditionModels[i]
            view.tag = model
            view.setOnClickListener {
                // A valueType of 1 opens ConditionPage1Fragment, and any other value opens
                // ConditionPage2Fragment; both receive model.copyModel rather than model.
                if (model.valueType == 1) {
                    SkipUtils.skip(ConditionPage1Fragment(model.copyModel))
                } else {
                    SkipUtils.skip(ConditionPage2Fragment(model.copyModel))
                }
            }
            // On confirm the item is removed from AutoUtils and the lists are rebuilt. Returning
            // true consumes the long press, so the click handler does not also fire.
            view.setOnLongClickListener {
                ComfirmDialog(context = requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmCondition(model)
                    updateUI()
                }).showPopupWindow()
                true
            }
            val image: ImageView? = view.findViewById(R.id.condition_icon)
            if (image != null) {
                // Type 0 is a device condition; every other type shows a weather icon
                if (model.cndType == 0) {
                    GlideApp.with(this).load(DeviceManage.findDeviceById(model.deviceId)?.getDeviceModelIcon()).into(image)
                } else {
                    GlideApp.with(this).load(AutoUtils.getWeatherIcon(model.keyName ?: "")).into(image)
                }
            }
            val name: TextView? = view.findViewById(R.id.auto_dev_name)
            if (name != null) {
                val showText = model.getShowText()
                name.text = showText
                // Only the first condition supplies a default name, and only while name is blank.
                // For example, if name is "" and the first row shows "A", both name and the title
                // become "A"; later redraws leave it unchanged.
                if (i == 0) {
                    if (this.name.isNullOrBlank()) {
                        this.name = showText
                        uiName.text = showText
                    }
                }
            }
            uiCondition.addView(view)
        }

        uiDirection.removeAllViews()
        val autoDirectionModels = AutoUtils.getAutoDirectionModels()
        if (autoDirectionModels.isEmpty()) {
            uiDirectionTip.visibility = View.VISIBLE
        } else {
            uiDirectionTip.visibility = View.GONE
        }
        for (i in 0 until autoDirectionModels.size) {
            // Action rows reuse the condition row layout. uiCondition is passed only as the parent
            // for layout parameters, with attachToRoot false, and the view is then added to
            // uiDirection.
            val view =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_auto_condition, uiCondition, false)
            val model = autoDirectionModels[i]
            view.setOnClickListener {
                clickDirection(model)
            }
            view.setOnLongClickListener {
                ComfirmDialog(context = requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmDirection(model)
                    updateUI()
                }).showPopupWindow()
                true
            }
            val image: ImageView? = view.findViewById(R.id.condition_icon)
            if (image != null) {
                // Target 1 and 2 show the target device's model icon, target 3 a fixed scene icon,
                // and any other target the app logo.
                when (model.target) {
                    1, 2 -> {
                        GlideApp.with(this).load(DeviceManage.findDeviceById(model.targetId)?.getDeviceModelIcon()).into(image)
                    }
                    3 -> {
                        GlideApp.with(this).load(R.mipmap.app_auto_scene).into(image)
                    }
                    else -> {
                        GlideApp.with(this).load(R.mipmap.app_logo).into(image)
                    }
                }

            }
            val name: TextView? = view.findViewById(R.id.auto_dev_name)
            if (name != null) {
                name.text = model.showName
            }
            uiDirection.addView(view)
        }

    }

    /**
     * Does nothing when the target device cannot be found, and nothing for targets other than 1, 2
     * or 3.
     */
    private fun clickDirection(model: DirectionModel) {
        if(model.target == 1){
            DeviceManage.findDeviceById(model.targetId)?.let {
                // An offline device, where checkOnline is not 1, only shows a toast. Otherwise the
                // device panel opens, and its title-bar callback fetches properties, stores the
                // returned direction through AutoUtils.putDirection and redraws, with a loading
                // dialog around the request.
                if (it.checkOnline != 1) {
                    ToastUtils.show(getString(R.string.app_text2016))
                } else {
                    it.openSceneMpass(
                        AutoTinyTitleView(requireContext()) {
                            GetDevicePropertyUtils.getDeviceProperty(
                                lifecycle,
                                it,
                                success = { m, p ->
                                    AutoUtils.putDirection(m)
                                    updateUI()
                                },
                                prefunction = {
                                    showLoadingDialog()
                                }, fainfunction = {
                                    hideLoadingDialog()
                                },
                                errorfuntion = {
                                    ToastUtils.show(it.message)
                                })
                        }
                    )

                }
            }
        }else if(model.target == 2){
            DeviceManage.findDeviceById(model.targetId)?.let {
                // Target 2 goes through getGroupPerperty and has no online check or loading
                // dialog, but it updates AutoUtils and the UI the same way.
                it.openSceneMpass(
                    SceneTinyTitleView(requireContext()) {
                        GetDevicePropertyUtils.getGroupPerperty(
                            lifecycle,
                            it,
                            success = { m, p ->
                                AutoUtils.putDirection(m)
                                updateUI()
                            });
                    }
                )
            }
        }else if(model.target == 3){

            // Uses mainVM.screenListData when it holds a value. Otherwise it loads the scene list
            // from the repository, stores it in mainVM.sceneList and then opens
            // ActionSceneFragment, showing a loading dialog during the request and a toast on
            // failure.
            val value = CozyLifeApplication.mainVM.screenListData.value
            if (null != value) {
                SkipUtils.skip(ActionSceneFragment(value, model))
            } else {
                rxLifeScope.launch({
                    val list = repository.getSceneNewList().await()
                    CozyLifeApplication.mainVM.sceneList = list
                    SkipUtils.skip(ActionSceneFragment(list, model))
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
     * Redraws on every resume because other pages may have changed AutoUtils while this one was
     * hidden.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Both the title and the edit button open this dialog with the current name as its hint. A new
     * name is applied only when verifyAutoName returns null; otherwise its message is shown as a
     * toast and name stays as it was.
     */
    @OnClicks(OnClick(R.id.auto_condition_name),OnClick(R.id.edit))
    fun onConditionEdit() {
        EditDialog(this, title = getString(R.string.app_text168), call = {
            val failureTip = verifyAutoName(it)
            if (failureTip == null) {
                name = it
                uiName.text = it
            } else {
                ToastUtils.show(failureTip)
            }
        }, hint = name).showPopupWindow()
    }

    /**
     * The dialog returns both a stored value for fullfill and a label that is shown on screen.
     */
    @OnClick(R.id.add_cop)
    fun onSelectCondition() {
        AutoSelectConditionDialog(requireContext(), clickListener = { value, it ->
            fullfill = value
            uiConditionAndOr.text = it
        }).showPopupWindow()
    }

    @OnClicks(OnClick(R.id.condition_tip),OnClick(R.id.add_condition))
    fun onAddCondition() {
        AutoAddConditionDialog(requireContext()).showPopupWindow()
    }

    @OnClicks(OnClick(R.id.action_tip),OnClick(R.id.add_action))
    fun onAddAction() {
        AutoAddActionDialog(requireContext()).showPopupWindow()
    }

    /**
     * verifyAutoForm returns null when the form is valid, or a message to show otherwise. No
     * request is sent unless it returns null.
     */
    @OnClick(R.id.save)
    fun onClickSave() {
        val failureTip = verifyAutoForm(
            name,
            AutoUtils.getConditionArrays(),
            AutoUtils.getDirectionArrays()
        )
        if (failureTip == null) {
            // The automation list is refreshed and the activity finished only after toCreateAuto
            // succeeds. Any error is shown as a toast and the page stays open, keeping the user's
            // input in AutoUtils.
            rxLifeScope.launch({
                val json = JSONObject()
                json.put("name", name)
                json.put("switch", switch)
                json.put("fullfill", fullfill.toString())
                json.put("conditions", AutoUtils.getConditionArrays())
                json.put("directions", AutoUtils.getDirectionArrays())
                repository.toCreateAuto(json).await()
                mainVM.updateAutoList()
                activity?.finish()
            }, {
                ToastUtils.show(it.message)
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        } else {
            ToastUtils.show(failureTip)
        }
    }

    /**
     * Clearing AutoUtils here makes the next automation start with empty condition and action
     * lists.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoUtils.clearData()
    }
}
