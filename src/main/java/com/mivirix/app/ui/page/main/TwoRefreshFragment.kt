/*
 * Shows a pull-down panel on the main page with two four-column grids. The upper grid lists up to
 * four cached quick entries whose devices still exist, newest first. The lower grid holds one
 * fixed FAQ entry. Both grids use TwoRefreshListAdapter, whose view holders choose the title, icon
 * and click action from QuickModel.type. A click can open a device panel, a help web page, a BLE
 * scan for third-party devices after Bluetooth and location checks, or another mpaas page. The
 * list builders also show or hide their section containers, so the bound views must exist before
 * the builders run.
 */
package com.mivirix.app.ui.page.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.mpaas.CommonThirdMpaas
import com.mivirix.app.lib.mpaas.ScanBleThirdMpaas
import com.mivirix.app.lib.repository.getQuickCache
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.getDeviceModelIcon
import com.mivirix.app.lib.utils.getMpaas
import com.mivirix.app.lib.utils.skipToAppDetail
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.base.ZqsBaseQuickAdapter
import com.mivirix.app.ui.base.ZqsBaseViewHolder
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.app.ui.page.group.GroupSettingFragment
import com.mivirix.common.utils.GPSUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.lan.ble.BleHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@LayoutId(R.layout.fragment_two_refresh)
class TwoRefreshFragment : BaseVmFragment() {

    /**
     * Adapter for the recents grid; it is the only one refilled when mainVM.mainNavStatus changes.
     */
    lateinit var listAdapter: TwoRefreshListAdapter
    /**
     * Adapter for the lower grid, filled once in onLazyLoad.
     */
    lateinit var listAdapter2: TwoRefreshListAdapter

    @BindView(R.id.head_title)
    lateinit var uiHeadTitle: TextView

    @BindView(R.id.two_refresh)
    lateinit var uiSmartRefresh: SmartRefreshLayout

    @BindView(R.id.two_refresh_list)
    lateinit var uiTwoRefresh: RecyclerView

    @BindView(R.id.two_refresh_list2)
    lateinit var uiTwoRefresh2: RecyclerView

    @BindView(R.id.recent_con)
    lateinit var uiRecentCon: ViewGroup
    @BindView(R.id.more_con)
    lateinit var uiMoreCon: ViewGroup
    @BindView(R.id.bootom_con)
    lateinit var uiBottomCon: ViewGroup


    override fun isOpenLog(): Boolean {
        return false
    }

    @SuppressLint("SetTextI18n")
    override fun onLazyLoad() {
        super.onLazyLoad()
        // Four columns, so the at most four recents fit in one row.
        uiTwoRefresh.layoutManager = GridLayoutManager(uiTwoRefresh.context, 4, RecyclerView.VERTICAL, false)
        listAdapter = TwoRefreshListAdapter()
        uiTwoRefresh.adapter = listAdapter
        // getLastNewQuicks also hides or shows uiRecentCon as a side effect, so it must run on
        // views that are already bound.
        listAdapter.setNewInstance(getLastNewQuicks().toMutableList())

        uiTwoRefresh2.layoutManager = GridLayoutManager(uiTwoRefresh2.context, 4, RecyclerView.VERTICAL, false)
        listAdapter2 = TwoRefreshListAdapter()
        uiTwoRefresh2.adapter = listAdapter2
        listAdapter2.setNewInstance(getLastNewQuicks2().toMutableList())


        // Refresh and show the page when the nav status is false, hide it otherwise
        mainVM.mainNavStatus.observe(this) {
            if (it == false) {
                listAdapter.setNewInstance(getLastNewQuicks().toMutableList())
                this.view?.isInvisible = false
            } else {
                this.view?.isInvisible = true
            }
        }
    }

    private fun getLastNewQuicks2(): List<QuickModel> {

        val list = this.repository.getQuickCache().filter {
            DeviceManage.findDeviceById(it.deviceId) != null
        }.toMutableList()

        val list1 = mutableListOf<QuickModel>()
        // A type 3 entry, so the holder shows the FAQ icon and a click opens the help web page.
        list1.add(
            QuickModel().apply {
                deviceId = "FAQ"
                type = 3
                title = "FAQ"
            })
        if (list1.isEmpty()) {
            uiMoreCon.isGone = true
        } else {
            uiMoreCon.isGone = false
        }
        return list1
    }

    private fun getLastNewQuicks(): List<QuickModel> {

        // Drops cached entries whose device DeviceManage no longer knows, so a removed device
        // vanishes from recents on the next refill.
        val list = this.repository.getQuickCache().filter {
            DeviceManage.findDeviceById(it.deviceId) != null
        }.toMutableList()

        val list1 = mutableListOf<QuickModel>()

        // Take the last four entries, newest first
        if (list.size > 4) {
            // Example: with 6 entries the range is 5 downTo 2, giving list[5], list[4], list[3],
            // list[2]. With 3 entries the else branch gives list[2], list[1], list[0].
            for ((index, each) in (list.size - 1 downTo (list.size - 4)).withIndex()) {
                list1.add(list[each])
            }
        } else {
            list1.addAll(list.reversed())
        }
        // Hides the whole recents section when the cache is empty or none of its devices remain.
        if (list1.isEmpty()) {
            uiRecentCon.isGone = true
        } else {
            uiRecentCon.isGone = false
        }
        return list1
    }

    private var firstDownY = -1f

    /**
     * Tapping the refresh layout itself asks mainVM to close the panel.
     */
    @OnClick(R.id.two_refresh)
    fun onClickFinishRefresh() {
        mainVM.closeTwoRefresh()
    }

    /**
     * Row model for both grids. In bind, type 1 is a device, 2 goes through
     * SkipUtils.skipToDouyin, 3 is FAQ, 4 is the BLE scan for third-party devices, and 5 opens a
     * CommonThirdMpaas page.
     */
    class QuickModel {
        var deviceId: String? = null
        var type = 1 //1设备
        var title: String? = null
    }

    /**
     * Inner class so holders can use the fragment for Glide, repository, dialogs and permission
     * requests.
     */
    inner class TwoRefreshListAdapter :
        ZqsBaseQuickAdapter<QuickModel, ZqsBaseViewHolder<QuickModel>>() {

        @SuppressLint("SetTextI18n")
        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ZqsBaseViewHolder<QuickModel> {
            val headItemView =
                LayoutInflater.from(context).inflate(R.layout.item_ui_two_refresh, parent, false)
            // The anonymous holder looks up its two views once in init, so later binds do not call
            // findViewById again.
            return object : ZqsBaseViewHolder<QuickModel>(headItemView) {
                lateinit var uiImage: ImageView
                lateinit var uiTitle: TextView

                init {
                    uiImage = itemView.findViewById(R.id.kj_image)
                    uiTitle = itemView.findViewById(R.id.kj_name)
                }

                override fun bind(model: QuickModel, position: Int) {
                    super.bind(model, position)

                    // A type 1 row shows the live device name when DeviceManage still has the
                    // device, and falls back to the cached title otherwise.
                    if (model.type == 1) {
                        val device = DeviceManage.findDeviceById(model.deviceId)
                        device?.apply {
                            uiTitle.text = deviceName
                        } ?: kotlin.run {
                            uiTitle.text = model.title
                        }
                    } else {
                        uiTitle.text = model.title
                    }

                    // Only types 1 to 5 load an icon. For type 1 the icon comes from the device
                    // model, so nothing loads if the device is gone.
                    when (model.type) {
                        1 -> {
                            val device = DeviceManage.findDeviceById(model.deviceId)
                            device?.apply {
                                GlideApp.with(this@TwoRefreshFragment)
                                    .load(getDeviceModelIcon(this))
                                    .into(uiImage)
                            }
                        }
                        2 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.icon_dy_tk)
                                .into(uiImage)
                        }
                        3 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.icon_faq)
                                .into(uiImage)
                        }
                        4 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.app_third_device)
                                .into(uiImage)
                        }
                        5 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.icon_goto_face)
                                .into(uiImage)
                        }
                    }

                    // The listener is set again on every bind, so a recycled holder acts on the
                    // model it currently shows.
                    itemView.setOnClickListener {
                        when (model.type) {
                            1 -> {
                                // The device is looked up again at click time rather than reused
                                // from bind, so a device removed since binding makes the click do
                                // nothing.
                                val device = DeviceManage.findDeviceById(model.deviceId)
                                device?.apply {
                                    // A group with no member devices cannot be opened. The dialog
                                    // offers group settings or deletion instead.
                                    if (this is GroupDevice && groupDevices.size == 0) { //空分组
                                        //交互跳转到编辑 OR 删除
                                        ComfirmDialog(
                                            context,
                                            getString(R.string.app_text543),
                                            getString(R.string.app_text544),
                                            getString(R.string.app_text545),
                                            null,
                                            {
                                                // Opens the settings page for this same group.
                                                skipToFragment(GroupSettingFragment(this))
                                            },
                                            {
                                                // rxLifeScope ties the coroutine to the lifecycle.
                                                // The lambdas are, in order, the body, the error
                                                // handler, the start hook and the finish hook.
                                                rxLifeScope.launch({

                                                    // The server delete is awaited first, so the local
                                                    // device list changes only after the request
                                                    // succeeds. A failure goes to the error toast and
                                                    // leaves the device in place.
                                                    repository.toDeleteGroup(this@apply.deviceId!!)
                                                        .await()
                                                    DeviceManage.rmDevice(this@apply)

                                                    ToastUtils.show(getString(R.string.app_text546))


                                                }, { error ->
                                                    ToastUtils.show(error.message)
                                                }, {
                                                    // The loading dialog covers the whole request. The
                                                    // last lambda hides it whether the request succeeded
                                                    // or failed.
                                                    showLoadingDialog()
                                                }, {
                                                    hideLoadingDialog()
                                                })
                                            },
                                            getResColor(R.color.cozylife_theme_black_000000)
                                        ).showPopupWindow()
                                        // Returns from the click listener, so the empty group is
                                        // never passed to getMpaas.
                                        return@setOnClickListener
                                    }
                                    // Non-empty groups and plain devices open the mpaas page
                                    // resolved for the device. A null result leaves the click with
                                    // no effect.
                                    val zqsMpaas = getMpaas(this)
                                    zqsMpaas?.open()
                                }

                            }
                            2 -> {
                                SkipUtils.skipToDouyin()
                            }
                            3 -> {
                                // Opens the configured help URL in a web view titled with the
                                // app_help string.
                                SkipUtils.skipToWebview(
                                    HttpConfig.helpUrl,
                                    getString(R.string.app_help)
                                )
                            }
                            4 -> {
                                // Bluetooth must be on before location permission is asked.
                                // Otherwise the dialog at the else branch offers to turn it on.
                                if (BleHelper.ble.isBleEnable()) {
                                    // Fine and coarse location are requested together. The first
                                    // callback goes on toward the scan, and the second shows a
                                    // dialog about the permission.
                                    requestPermission(
                                        arrayOf(
                                            "android.permission.ACCESS_FINE_LOCATION",
                                            "android.permission.ACCESS_COARSE_LOCATION",
                                        ),
                                        { permissions ->
                                            if (!GPSUtils.isLocationProviderEnabled()) {
                                                //未打开定位
                                                ComfirmDialog(
                                                    getActivity(),
                                                    null,
                                                    null,
                                                    getString(R.string.app_text570),
                                                    getString(R.string.app_text571),
                                                    null,
                                                    {
                                                        // Sends the user to the system location settings.
                                                        // The scan does not start from here, so the user has
                                                        // to tap the entry again.
                                                        val intent =
                                                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                                        startActivity(intent)
                                                    }
                                                ).showPopupWindow()
                                            } else {
                                                // Reached only with Bluetooth on, the first
                                                // permission callback run, and the location provider
                                                // enabled.
                                                ScanBleThirdMpaas().open()
                                            }
                                        },
                                        { permissions ->

                                            ComfirmDialog(
                                                getActivity(),
                                                null,
                                                null,
                                                getString(R.string.add_device_fragment_text13),
                                                getResString(R.string.add_device_fragment_text12),
                                                null,
                                                {
                                                    // When a rationale may be shown, the system prompt
                                                    // can still appear, so the request is repeated. When
                                                    // it returns false, the user is sent to the app
                                                    // detail settings page to grant the permission
                                                    // there.
                                                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                                                        requestPermission(
                                                            arrayOf(
                                                                "android.permission.ACCESS_FINE_LOCATION",
                                                                "android.permission.ACCESS_COARSE_LOCATION",
                                                            )
                                                        )
                                                    else
                                                        skipToAppDetail()
                                                }
                                            ).showPopupWindow()
                                        }
                                    )
                                } else {
                                    ComfirmDialog(
                                        context,
                                        null,
                                        null,
                                        getString(R.string.add_device_fragment_text15),
                                        getString(R.string.add_device_fragment_text16),
                                        null,
                                        {
                                            // Asks the activity to enable Bluetooth. The user has
                                            // to tap the entry again afterwards to reach the
                                            // permission step.
                                            BleHelper.ble.turnOnBlueTooth(getActivity())
                                        }
                                    ).showPopupWindow()
                                }
                            }
                            5 -> {
                                // Type 5 opens a CommonThirdMpaas page built from two fixed
                                // arguments.
                                CommonThirdMpaas("YOUR_MPAAS_APP_ID", "测肤").open()
                            }
                        }

                    }
                }
            }
        }
    }

}
