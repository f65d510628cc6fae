/*
 * Holds one automation condition, either a weather condition for a city or a device condition, and
 * turns it into display text. createByConditionItem builds a model from a server ConditionsItem
 * and, for weather items, resolves the local condition group and the selected condition. copyModel
 * and toOverrideModel duplicate its fields into other models. The lateinit fields conditions,
 * selCondition and parentName must be set before copying or building display text, because those
 * paths read them. Members marked with JSONField serialize and deserialize false are left out of
 * fastjson conversion.
 */
package com.mivirix.app.lib.utils

import app.oupespower.app.R
import com.alibaba.fastjson.annotation.JSONField
import com.mivirix.app.lib.http.pojo.AutoConditionPo
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.common.utils.getResString
import java.util.UUID

class ConditionModel {
    /**
     * 唯一id
     */
    var localId: String = UUID.randomUUID().toString()

    /**
     * 条件列表
     */
    lateinit var conditions: List<AutoConditionPo.Condition>

    /**
     * 选中的条件
     */
    lateinit var selCondition: AutoConditionPo.Condition

    /**
     * 父亲名字
     */
    lateinit var parentName: String

    /**
     * 服务器所携带的
     * condition字段
     */
    var keyName: String? = null

    /**
     * 城市id
     */
    var cityId: String? = null

    /**
     * 城市名
     */
    var cityName: String? = null

    /**
     * 设备id
     */
    var deviceId: String? = null

    /**
     * 设备名
     */
    var deviceName: String? = null

    var deviceModelId: Int? = null

    var value: String? = null

    var cndName: String? = null

    var cndType: Int? = null

    /**
     * Treats a missing cndType as 1, which matches getShowText, where null also takes the weather
     * branch.
     */
    fun getCndType_2():Int{
        return cndType ?: 1
    }

    fun isAutoInfo(): Boolean {
        return AutoUtils.isAutoInfo()
    }

    companion object {
        fun createByConditionItem(item: MissionsPo.ConditionsItem): ConditionModel {
            val model = ConditionModel()
            model.keyName = item.condition
            model.cityId = item.locationId
            model.cityName = item.cityName
            // Empty or blank device ids are stored as null, so "  " becomes null while "abc" is
            // kept.
            model.deviceId =
                item.deviceId.takeIf {
                    val isNullOrBlank = it.isNullOrBlank()
                    !isNullOrBlank
                }
            model.deviceName = item.deviceName
            model.deviceModelId = item.deviceModelId
            model.value = item.value
            model.cndName = item.cndName
            model.cndType = item.cndType

            // 天气条件：根据服务器的condition字段匹配本地天气条件
            if (item.cndType == 1) {
                for (po in getWeatherCondition()) {
                    for (condition in po.conditions) {
                        // Matches when the local keyName occurs anywhere inside the server
                        // condition string. Every group is scanned and later matches overwrite
                        // earlier ones, so the last matching condition wins; if nothing matches,
                        // the lateinit fields stay unset.
                        if (condition.keyName?.let { item.condition?.contains(it) } == true) {
                            model.conditions = po.conditions
                            model.selCondition = condition
                            model.parentName = po.keyName ?: ""
                        }
                    }
                }
            }
            return model;
        }
    }

    /**
     * Writes every field except localId into the given model, so the target keeps its own identity
     * while taking this model's content.
     */
    fun toOverrideModel(model: ConditionModel) {
        model.conditions = this.conditions
        model.selCondition = selCondition
        model.parentName = parentName
        model.keyName = keyName
        model.cityId = cityId
        model.cityName = cityName
        model.deviceId = deviceId
        model.deviceName = deviceName
        model.deviceModelId = deviceModelId
        model.value = value
        model.cndName = cndName
        model.cndType = cndType
    }

    /**
     * 拷贝一份
     */
    @get:JSONField(deserialize = false, serialize = false)
    val copyModel: ConditionModel get() {
        // Shallow copy that includes localId: the conditions list and selCondition are shared
        // references, not duplicated.
        val model = ConditionModel()
        model.localId = localId
        model.conditions = conditions
        model.selCondition = selCondition
        model.parentName = parentName
        model.keyName = keyName
        model.cityId = cityId
        model.cityName = cityName
        model.deviceId = deviceId
        model.deviceName = deviceName
        model.deviceModelId = deviceModelId
        model.value = value
        model.cndName = cndName
        model.cndType = cndType
        return model
    }

    @JSONField(deserialize = false, serialize = false)
    fun getComparaText(conditionKey: String): String? {
        // Checks the suffixes in the order _gt, _eq, _lt, so a key containing more than one of
        // them gets the first match; a key with none yields null.
        return if (conditionKey.contains("_gt")) {
            getResString(R.string.app_text2023)
        } else if (conditionKey.contains("_eq")) {
            getResString(R.string.app_text2022)
        } else if (conditionKey.contains("_lt")) {
            getResString(R.string.app_text2021)
        } else {
            null
        }
    }

    @get:JSONField(deserialize = false, serialize = false)
    val valueType: Int get() {
        return selCondition.valueType
    }

    @JSONField(deserialize = false, serialize = false)
    fun getUnit(): String {
        return selCondition.unit ?: ""
    }

    @JSONField(deserialize = false, serialize = false)
    fun getChildName(): String {
        return selCondition.name ?: ""
    }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getShowText function it
     * delegates to.
     */
    val showText: String @JvmName("showTextValue") get() = getShowText()

    @JSONField(deserialize = false, serialize = false)
    fun getShowText(): String {
        // A non-null cndName overrides everything. Otherwise only cndType 0 uses the device texts,
        // and null or any other value uses the city texts. Within each, valueType 1 shows the
        // selected option's name, and any other value shows the comparison, value and unit. For
        // example, city A, parent Temperature, a key ending in _gt, value 30 and unit °C give "A
        // Temperature:<gt text> 30°C".
        return if (cndName != null) {
            cndName!!
        } else {
            if (cndType == null || cndType != 0) {
                if (selCondition.valueType == 1) {
                    getWeatherShowTextByEnmu()
                } else {
                    getWeatherShowTextByRange()
                }
            } else {
                if (selCondition.valueType == 1) {
                    getDeviceShowTextByEnmu()
                } else {
                    getDeviceShowTextByRange()
                }
            }
        }
    }

    @JSONField(deserialize = false, serialize = false)
    private fun getWeatherShowTextByEnmu(): String {
        return StringBuilder().apply {
            append("${cityName ?: ""} ")
            append("${parentName}:")
            append(selCondition.name)
        }.toString()
    }

    @JSONField(deserialize = false, serialize = false)
    private fun getWeatherShowTextByRange(): String {
        return StringBuilder().apply {
            append("${cityName ?: ""} ")
            append("${parentName}:")
            append("${getComparaText(keyName?:"")} ")
            append("${value}${getUnit()}")
        }.toString()
    }

    @JSONField(deserialize = false, serialize = false)
    private fun getDeviceShowTextByEnmu(): String {
        return StringBuilder().apply {
            append("${deviceName ?: ""} ")
            append("${parentName}:")
            append(selCondition.name)
        }.toString()
    }

    @JSONField(deserialize = false, serialize = false)
    private fun getDeviceShowTextByRange(): String {
        return StringBuilder().apply {
            append("${deviceName ?: ""} ")
            append("${parentName}:")
            // Unlike the weather range text, the device form ends the comparison with a colon
            // instead of a space.
            append("${getComparaText(keyName?:"")}:")
            append("${value}${getUnit()}")
        }.toString()
    }
}
