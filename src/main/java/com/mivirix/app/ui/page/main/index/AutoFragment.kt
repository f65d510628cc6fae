/*
 * Rebuilds every row from scratch on each load: loadList fetches getAutoList(1) and updateUI
 * replaces all child views. The switch and the delete call the repository, then reload on failure
 * or success. onLazyLoad ties the tab to the index page's pull flag.
 */
package com.mivirix.app.ui.page.main.index

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.main.index.auto.AutoInfoFragment

/**
 * The automations tab of the index page: lists the user's automations, each with its on/off switch; a tap opens one for editing, a
 * long press offers to delete it. The list is reloaded on every resume (so a saved or new automation
 * shows on return) and by a pull on the index page while this tab (2) is selected.
 */
@LayoutId(R.layout.fragment_auto)
class AutoFragment : BaseVmFragment() {

    @BindView(R.id.auto_list)
    lateinit var uiAutoCon: ViewGroup

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The flag is cleared when the load ends, whether it succeeded or failed; a pull while
        // another tab is selected is left to that tab.
        getMainVM().indexIsRefresh.observe(viewLifecycleOwner) {
            if (it && getMainVM().indexSelectTab.value == 2) loadList { getMainVM().indexIsRefresh.value = false }
        }
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList(complete: () -> Unit = {}) {
        rxLifeScope.launch({
            updateUI(repository.getAutoList(1).await())
        }, onFinally = { complete() })
    }

    private fun updateUI(missions: List<MissionsPo>) {
        // A reply that arrives after the fragment's view is gone is dropped.
        if (view == null) return
        uiAutoCon.removeAllViews()
        missions.forEach { mission ->
            val item = LayoutInflater.from(context).inflate(R.layout.item_auto_list, uiAutoCon, false)
            item.findViewById<TextView>(R.id.auto_name).text = mission.name
            item.findViewById<TextView>(R.id.auto_count).text = getString(
                R.string.auto_fragment_count, mission.conditions?.size ?: 0, mission.directions?.size ?: 0
            )
            item.findViewById<CompoundButton>(R.id.auto_switch).apply {
                // The checked state is set before the listener is attached, so showing the saved
                // state sends no request.
                isChecked = mission.switch == 1
                // Only a failure triggers a reload (after the toast), which brings the switch back
                // to the server's state; a success leaves the row as it is.
                setOnCheckedChangeListener { _, on ->
                    rxLifeScope.launch({ repository.toFixAuto(mission.missionId, null, if (on) 1 else 0).await() },
                        { ToastUtils.show(it.message); loadList() })
                }
            }
            item.setOnClickListener { skipToFragment(AutoInfoFragment(mission)) }
            // After confirmation the delete runs behind the loading dialog, and the list reloads
            // only if the delete succeeds.
            item.setOnLongClickListener {
                ComfirmDialog(context, dialogContent = getString(R.string.device_list_fragment_text3), rightClick = {
                    rxLifeScope.launch({
                        repository.toDeleteAuto(mission.missionId).await()
                        loadList()
                    }, onStart = { showLoadingDialog() }, onFinally = { hideLoadingDialog() })
                }).showPopupWindow()
                true
            }
            uiAutoCon.addView(item)
        }
        // The empty view is added only when the reply holds no automations.
        if (missions.isEmpty()) {
            uiAutoCon.addView(LayoutInflater.from(context).inflate(R.layout.empty_fragment_auto_list, uiAutoCon, false))
        }
    }
}
