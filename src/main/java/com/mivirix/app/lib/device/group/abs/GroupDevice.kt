/*
 * Presents several devices as one Device by keeping two lists: the raw member entries in devices
 * and the resolved Device objects in groupDevices. Setting devices rebuilds groupDevices through
 * DeviceManage.findDeviceById and skips ids it cannot find. Reading groupDevices drops stored
 * devices whose id no longer resolves. onCreate reassigns devices so members are resolved once the
 * group is created.
 */
package com.mivirix.app.lib.device.group.abs

import com.mivirix.app.lib.http.pojo.UserDevicesPo
import com.mivirix.common.utils.convert.imp.ImportValue
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device

abstract class GroupDevice : Device() {

    @ImportValue(name = "devices")
    open var devices: List<UserDevicesPo.DeviceGroupPo.DeviceItem>? = null
        set(value) {
            groupDevices.clear()
            // groupDevices is rebuilt from scratch here, so ids that DeviceManage does not know
            // are left out of it, while devices still keeps them.
            value?.forEach {
                (DeviceManage.findDeviceById(it.deviceId)
                    ?: return@forEach).apply {
                    groupDevices.add(this)
                }
            }
            field = value
        }

    /**
     * 拿到有效的设备
     */
    open var groupDevices:MutableList<Device> = mutableListOf()
        get() {
            // Stored devices whose id no longer resolves are collected and then removed from the
            // backing list, so readers see only devices that are registered now.
            field.filter {
                DeviceManage.findDeviceById(it.deviceId)==null
            }.map {
                it.deviceId
            }.apply {
                if(isNotEmpty()){
                    field.filter {
                        !this.contains(it.deviceId)
                    }.run {
                        field = this.toMutableList()
                    }
                }
            }
            return field
        }

    /**
     * 移除设备
     */
    open fun removeDevices(rms:List<String>){
        // When devices is null it stays null; the assignment goes through the setter, which also
        // rebuilds groupDevices.
        devices= devices?.filter {
            !rms.contains(it.deviceId)
        }?:devices
    }

    /**
     * 添加设备
     */
    open fun addDevices(adds:List<String>){
        // Example: devices A,B plus adds B,C gives A,B,C. If C is unknown to DeviceManage, the
        // setter and the merge below both leave groupDevices holding only A and B.
        devices = devices.orEmpty() + adds.filter { id -> devices.orEmpty().none { it.deviceId == id } }
            .map { UserDevicesPo.DeviceGroupPo.DeviceItem().apply { deviceId = it } }
        val source = mutableListOf<Device>()
        source.addAll(groupDevices)
        source.addAll(adds.mapNotNull {
            DeviceManage.findDeviceById(it)
        })
        // distinctBy keeps the first device for each deviceId, so an id already resolved by the
        // setter is not added twice.
        source.distinctBy {
            it.deviceId
        }.apply {
            groupDevices = this.toMutableList()
        }
    }

    /**
     * The body is empty, so OTA messages sent to a group do nothing.
     */
    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {
    }

    override fun onCreate() {
        super.onCreate()
        // The self-assignment re-runs the setter, so groupDevices is resolved against DeviceManage
        // at creation.
        devices= devices
    }

    /**
     * Counts only resolved devices, through the pruning getter, so a group whose entries all fail
     * to resolve reports empty.
     */
    fun isEmpty():Boolean{
        return groupDevices.isEmpty()
    }
}
