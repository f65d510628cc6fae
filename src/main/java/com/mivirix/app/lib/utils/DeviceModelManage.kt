/*
 * Caches the device model list given to init and answers lookups by product id, type code and
 * Bluetooth name. init also builds a map from Bluetooth names, used as exact keys or as regular
 * expressions, to models with deviceProtocol "2". It clears the per-pid cache and the list of
 * names already found not to be third-party. Lookups find nothing until init has been called.
 */
package com.mivirix.app.lib.utils

import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po.DeviceModel
import java.util.regex.Pattern

/**
 * 设备缓存管理类
 * 里面包含pid、设备名字的相关设备信息
 */
object DeviceModelManage {
    private var deviceModelPos: List<DeviceModelV2Po>? = null

    /**
     * 三方蓝牙设备名（可为正则）到设备模型的映射，
     * 用于搜索扫描设备的时候自动区分是否是三方设备。
     */
    private var thirdBleFilterNames: Map<String, DeviceModel>? = null

    var isInit: Boolean = false
        private set


    fun produceIsCanUse(pid: String): Boolean {
        return getDeviceModelByPid(pid) !== null
    }

    /**
     * 设备请求设备模型列表
     * 可能为null，使用这个字段之前需要
     * 判断是否为空
     */
    fun getDeviceModels(): List<DeviceModelV2Po>? = deviceModelPos

    fun init(deviceModelPos: List<DeviceModelV2Po>) {
        this.deviceModelPos = deviceModelPos
        isInit = true
        // Both caches are emptied so that results computed from a previous model list are not
        // reused, including names rejected before the first init.
        cacheDeviceModel.clear()
        vaildataThirdBleName.clear()

        // If two models share a bleName, associateBy keeps the last one.
        thirdBleFilterNames = deviceModelPos.flatMap { it.deviceModels.orEmpty() }
            .filter { it.deviceProtocol == "2" && it.bleName != null }
            .associateBy(keySelector = { it.bleName }, valueTransform = { it })
    }


    /**
     * 已判断为非三方设备的名字
     */
    private val vaildataThirdBleName: MutableList<String> = mutableListOf()

    @Synchronized
    fun isThirdDevice(name: String?): Boolean {
        // Names already recorded as non-third-party return false at once, without regex work; this
        // list only grows until the next init.
        if (name == null || vaildataThirdBleName.contains(name)) return false
        return if (thirdBleFilterNames?.containsKey(name) == true) {
            true
        } else {
            thirdBleFilterNames?.entries?.forEach {
                try {
                    // Each key is also tried as a regular expression with find, so it may match
                    // part of the name; keys that fail to compile are skipped.
                    if (Pattern.compile(it.key).matcher(name).find()) return true
                } catch (e: Exception) {

                }
            }
            vaildataThirdBleName.add(name)
            false
        }
    }

    fun getDeviceModelByBleName(name: String?): DeviceModel? {
        return thirdBleFilterNames?.get(name)
    }

    @Synchronized
    fun getDeviceModelByThirdBleName(name: String?): DeviceModel? {
        // The try surrounds the whole loop, so an invalid pattern or a null name ends the search
        // with null instead of moving on to the next key.
        try {
            thirdBleFilterNames?.forEach {
                if (Pattern.compile(it.key).matcher(name).find()) return it.value
            }
        } catch (e: Exception) {

        }
        return null
    }

    var deviceTypeName: String? = null

    fun getDeviceNetTypeIcon(deviceTypeCode: String, deviceProduceId: String): String? {
        return getDeviceModels(deviceTypeCode = deviceTypeCode)?.find { it.deviceProductId == deviceProduceId }?.icon
    }

    private val cacheDeviceModel = mutableMapOf<String, DeviceModel>()

    /**
     * 根据pid获取当前云端设备模型
     */
    fun getDeviceModelByPid(pid: String): DeviceModel? {
        // Only hits are cached, so an unknown pid rescans every group on each call. return@run
        // leaves the run block with the first model whose deviceProductId equals pid.
        return cacheDeviceModel[pid] ?: run {
            getDeviceModels()?.forEach { po ->
                po.deviceModels?.forEach {
                    if (it.deviceProductId == pid) {
                        cacheDeviceModel[pid] = it
                        return@run it
                    }
                }
            }
            null
        }
    }


    private fun getDeviceModels(deviceTypeCode: String?): List<DeviceModel>? {
        if (deviceTypeCode == null) return null
        return deviceModelPos?.find { it.deviceTypeCode == deviceTypeCode }?.deviceModels
    }

    /**
     * 根据pid获取设备类型名
     */
    fun getDeviceTypeNameByPid(pid: String): String? {
        // Returns the type name of the first group that holds the pid, without using the pid
        // cache.
        getDeviceModels()?.forEach { po ->
            po.deviceModels?.forEach {
                if (it.deviceProductId == pid) return po.deviceTypeName
            }
        }
        return null
    }
}
