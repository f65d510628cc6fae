/*
 * Builds a screen for picking devices to put in a new group. Devices of common or Zigbee type that
 * are not network gateways are bucketed by product id. Each bucket is drawn as a section with a
 * select-all toggle and one checkbox per device. Checkbox observers keep one selected product and
 * its chosen devices in shared state, and clear any other product's boxes. Tapping the header's
 * right text asks for a name, sends the chosen device ids to the repository, then refreshes the
 * user device list before finishing the activity.
 */
package com.mivirix.app.ui.page.group

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.GlideApp
import com.mivirix.app.lib.utils.deviceModelIcon
import com.mivirix.app.lib.utils.deviceNetIcon
import com.mivirix.app.lib.utils.deviceType
import com.mivirix.app.lib.utils.isNetGateway
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.verifyGroupName
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.CheckBoxImage
import com.mivirix.app.ui.page.alert.EditDialog
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.getResColor
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import rxhttp.wrapper.exception.ParseException

/**
 * The optional pid limits the screen to that product's section, and it survives state save and
 * restore.
 */
@LayoutId(R.layout.fragment_group_add)
class AddGroupFragment(var pid: String? = null) : BaseVmFragment() {

    @BindView(R.id.product_con)
    lateinit var uiProductCon: ViewGroup

    /**
     * Product id to its eligible devices; mutableMapOf keeps insertion order, so sections appear
     * in the order their product ids were first met.
     */
    val productDevice = mutableMapOf<String, MutableList<Device>>()
    /**
     * Holds only devices of currentSelectProductId and is cleared whenever a checkbox of another
     * product changes.
     */
    val selectProductDevice = mutableListOf<Device>()

    // 手选 ui
    private val uiCbs = mutableMapOf<String, MutableList<CheckBoxImage>>()

    // 记录选择的产品 id，一个群组只能包含一个产品
    private var currentSelectProductId: String? = null

    /**
     * Stores pid so onLazyLoad can read it back after the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pid?.let {
            outState.putString("pid", it)
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // A restored bundle overrides the constructor value; a bundle without the key sets pid to
        // null, which shows every product.
        this.instanceState?.let {
            pid = it.getString("pid")
        }

        setHeadCommonTvHeadEvent(getString(R.string.app_text156), getString(R.string.app_text157), rightClick = {
            onClickCreate()
        })
        view?.findViewById<TextView>(R.id.head_right_text)?.setTextColor(getResColor(R.color.cozylife_theme_blue_548CFF))

        DeviceManage.getAllDevice().forEach {
            if ((it.deviceType == DeviceType.COMMON || it.deviceType == DeviceType.ZIGBEE) && !it.isNetGateway()) {
                // Devices with no produceId are skipped rather than grouped.
                val produceId = it.produceId ?: return@forEach
                productDevice[produceId] = (productDevice[produceId] ?: mutableListOf()).apply {
                    add(it)
                }
            }
        }

        productDevice.forEach {
            // With pid set, only the matching bucket is drawn; if no device has that product, the
            // screen stays empty.
            if (pid != null) {
                if (it.key == pid) {
                    addGroupToView(pid!!, it.value)
                }
            } else {
                addGroupToView(it.key, it.value)
            }
        }
    }

    fun addGroupToView(productId: String, devices: List<Device>) {
        val itemGroup = LayoutInflater.from(context).inflate(R.layout.item_add_group_list_con, uiProductCon, false)

        itemGroup.findViewById<TextView>(R.id.item_product_name).text =
            DeviceModelManage.getDeviceModelByPid(productId)?.deviceModelName

        val itemGroupIcon = itemGroup.findViewById<CheckBoxImage>(R.id.group_device_list_switch)

        val group = itemGroup.findViewById<ViewGroup>(R.id.item_group_con)

        // Starts a fresh checkbox list for this product; the device loop below fills it.
        uiCbs[productId] = mutableListOf()

        itemGroupIcon.setOnClickListener {
            // The toggle inverts its own state and pushes it to every device box; the header's
            // shown state then follows from the device observers below.
            val isAllSelect = (itemGroupIcon.checkedObservable.value == true).not()
            uiCbs[productId]?.forEach {
                it.setCheckedStatus(isAllSelect)
            }
        }

        devices.forEach { device ->
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_add_group_device_list, uiProductCon, false)
            itemView.findViewById<ImageView>(R.id.group_device_list_type).let {
                GlideApp.with(it).load(device.deviceNetIcon).into(it)
            }
            itemView.findViewById<ImageView>(R.id.group_device_list_icon).let {
                GlideApp.with(it).load(device.deviceModelIcon).into(it)
            }
            itemView.findViewById<TextView>(R.id.group_device_list_name).let {
                it.text = device.deviceName
            }
            val itemCheckBox = itemView.findViewById<CheckBoxImage>(R.id.group_device_list_switch)
            uiCbs[productId]?.add(itemCheckBox)

            // Runs on every box change, tied to this fragment's lifecycle.
            itemCheckBox.checkedObservable.observe(this) {
                // Moving to another product unchecks all boxes of the previous product and empties
                // the selection, so a group never mixes products.
                if (productId != currentSelectProductId) {
                    currentSelectProductId?.let {
                        uiCbs[it]?.forEach {
                            it.setCheckedStatus(false)
                        }
                    }
                    currentSelectProductId = productId
                    selectProductDevice.clear()
                }
                if (it) {
                    selectProductDevice.add(device)
                    // Example: a product with 3 devices; checking the third brings the list size
                    // to 3, so the header toggle turns on.
                    if (selectProductDevice.size == uiCbs[productId]?.size) {
                        itemGroupIcon.setCheckedStatus(true)
                    }
                } else {
                    selectProductDevice.remove(device)
                    // Any unchecked device turns the select-all toggle off.
                    itemGroupIcon.setCheckedStatus(false)
                }
            }

            itemCheckBox.setOnClickListener {
                itemCheckBox.changeCheckedStatus()
            }
            // Tapping anywhere on the row toggles the same box as tapping the box itself.
            itemView.setOnClickListener {
                itemCheckBox.changeCheckedStatus()
            }

            group.addView(itemView)
        }

        uiProductCon.addView(itemGroup)
    }

    fun selectAllDevice(productId: String, isAllSelect: Boolean) {
    }

    private fun onClickCreate() {
        // At least one device must be selected before the name dialog opens.
        if (selectProductDevice.isEmpty()) {
            ToastUtils.show(getString(R.string.app_text158))
            return
        }

        val editDialog = EditDialog(this, title = getString(R.string.app_text159), onConfirm = { groupName ->
            val err = verifyGroupName(groupName)
            if (err == null) {
                // The loading dialog covers the request. Failures are shown to the user as a toast.
                rxLifeScope.launch({
                    // Only the device ids are sent, together with the entered name.
                    val jsonObject = repository.toCreateGroup(
                        selectProductDevice.map { it.deviceId!! }.toTypedArray(),
                        groupName
                    )
                        .await()
                    // 创建群组成功
                    ToastUtils.show(getString(R.string.app_text160))
                    // Navigation waits until the device list is refreshed, so the new group can be
                    // found by id.
                    mainVM.updateUserDeviceList {
                        if (pid != null) {
                            // When opened for a single product, it reopens MainActivity and the
                            // new group's page using the id from the response.
                            val deviceGroupId = jsonObject.getString("device_group_id")
                            startActivity(Intent(context, MainActivity::class.java))
                            DeviceManage.findDeviceById(deviceGroupId)?.mpaas?.open()
                        }
                        // The activity finishes whether or not pid was set.
                        activity?.finish()
                    }
                }, {
                    // Parse errors show their message directly; other errors fall back to toString
                    // when they have no localized message.
                    when (it) {
                        is ParseException -> {
                            ToastUtils.show(it.message)
                        }

                        else -> {
                            ToastUtils.show(it.localizedMessage ?: it.toString())
                        }
                    }
                }, {
                    // Shown when the request starts and hidden when it finishes, whether it
                    // succeeded or failed.
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            } else {
                ToastUtils.show(err)
            }
        })
        // Nothing is sent until the dialog's confirm callback receives a name.
        editDialog.showPopupWindow()
    }
}
