/*
 * Holds the automation being edited as two process-wide lists, conditions and directions, plus a
 * selected city. initAutoModel clears the lists and loads a MissionsPo into them. The put and rm
 * methods then edit the lists, and updateCondition fills in condition options for device entries.
 * getConditionArrays and getDirectionArrays serialize whatever the lists hold at the moment of the
 * call.
 */
package com.mivirix.app.lib.utils

import app.oupespower.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.AutoConditionPo
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.common.utils.toJson

object AutoUtils {
    // 查询全部条件
    var autoConditionModels: MutableList<ConditionModel> = ArrayList()
        /**
         * The getter gets a different JVM name so it does not clash with the explicit
         * getAutoConditionModels below; the directions getter does the same.
         */
        @JvmName("autoConditionModelsValue") get
    fun getAutoConditionModels() = autoConditionModels
    // 查询全部操作
    var autoDirectionModels: MutableList<DirectionModel> = ArrayList()
        @JvmName("autoDirectionModelsValue") get
    fun getAutoDirectionModels() = autoDirectionModels

    //城市名
    var selCityName: String? = null

    //城市ID
    var selCityId: String? = null

    // 是否已查询全部信息
    var isAutoInfo:Boolean = true
        /**
         * Both accessors get different JVM names so the hand-written isAutoInfo and setAutoInfo
         * keep their names; the flag starts as true.
         */
        @JvmName("isAutoInfoValue") get
        @JvmName("setAutoInfoValue") set
    fun isAutoInfo() = isAutoInfo
    fun setAutoInfo(autoInfo: Boolean) { isAutoInfo = autoInfo }

    /**
     * Clearing first makes loading replace earlier data instead of appending to it; a null
     * conditions or directions list leaves that list empty.
     */
    fun initAutoModel(missions: MissionsPo) {
        clearData()
        missions.conditions?.forEach {
            autoConditionModels.add(ConditionModel.createByConditionItem(it))
        }
        missions.directions?.forEach {
            autoDirectionModels.add(DirectionModel.createByDirectionItem(it))
        }
    }

    /**
     * Only entries with a non-blank deviceId and this deviceModelId are touched. For each, the
     * first group holding a condition equal to the entry's keyName is picked; parentName becomes
     * the group's keyName (or empty), conditions becomes the group's list and selCondition becomes
     * the matching item. Entries without a match stay unchanged.
     */
    fun updateCondition(deviceModelId: Int, conditionPo: List<AutoConditionPo>) {
        val list = autoConditionModels
            .filter { !it.deviceId.isNullOrBlank() && it.deviceModelId == deviceModelId }
        list.forEach { conditionModel ->
            conditionPo.firstOrNull { po ->
                po.conditions.find { child -> child.condition == conditionModel.keyName } != null
            }?.let { it ->
                conditionModel.parentName = it.keyName ?: ""
                it.conditions?.let { list ->
                    conditionModel.conditions = list
                    list.find { it.condition == conditionModel.keyName }?.let { selCondition ->
                        conditionModel.selCondition = selCondition
                    }
                }
            }
        }
    }

    /**
     * Matching is by localId only: on a hit, toOverrideModel is called with the existing entry and
     * the list keeps its size and order; otherwise the model is appended.
     */
    fun putCondition(model: ConditionModel) {
        autoConditionModels.find { it.localId == model.localId }?.let { oldModel ->
            model.toOverrideModel(oldModel)
        } ?: run {
            autoConditionModels.add(model)
        }
    }

    /**
     * Removes the first element equal to model by its equals, not by localId; no match leaves the
     * list unchanged.
     */
    fun rmCondition(model: ConditionModel) {
        autoConditionModels.remove(model)
    }

    fun putDirection(model: DirectionModel) {
        autoDirectionModels.find { it.localId == model.localId }?.let { oldModel ->
            model.toOverrideModel(oldModel)
        } ?: run {
            autoDirectionModels.add(model)
        }
    }

    fun rmDirection(direction: DirectionModel) {
        autoDirectionModels.remove(direction)
    }

    /**
     * The first substring match wins, checked top to bottom, so "temp_max" gives the temperature
     * icon; sunrise and sunset share an icon and an unmatched key gets the app logo.
     */
    fun getWeatherIcon(key: String): Int {
        return when {
            key.contains("temp_") -> R.mipmap.icon_auto_wengdu
            key.contains("humid_") -> R.mipmap.icon_auto_shidu
            key.contains("pm25_") -> R.mipmap.icon_auto_pm25
            key.contains("aqi_") -> R.mipmap.icon_auto_kongqizhiliang
            key.contains("wind_") -> R.mipmap.icon_auto_fengsu
            key.contains("sunrise") -> R.mipmap.icon_auto_richu_riluo
            key.contains("sunset") -> R.mipmap.icon_auto_richu_riluo
            key.contains("wcon_") -> R.mipmap.icon_auto_tianqi
            else -> R.mipmap.app_logo
        }
    }

    fun clearData() {
        autoConditionModels.clear()
        autoDirectionModels.clear()
        // The city is reset too, so the next automation starts with no location selected.
        selCityId = null
        selCityName = null
    }

    /**
     * These are recomputed on every read from the current lists.
     */
    val conditionArrays: JSONArray @JvmName("conditionArraysValue") get() = getConditionArrays()
    val directionArrays: JSONArray @JvmName("directionArraysValue") get() = getDirectionArrays()

    fun getConditionArrays(): JSONArray {
        val jsonArray = JSONArray()
        autoConditionModels.forEach {
            val json = JSONObject()
            val cndType = it.getCndType_2()
            json.put("cnd_type", cndType)
            json.put("condition", it.keyName)
            // When value is null, the value key is omitted rather than sent as null.
            it.value?.let {
                json.put("value", it)
            }
            // Type 0 sends device_id and every other type sends cityId as location_id, so each
            // entry carries exactly one of the two.
            if (cndType == 0) {
                json.put("device_id", it.deviceId)
            } else {
                json.put("location_id", it.cityId)
            }
            jsonArray.add(json)
        }
        return jsonArray
    }

    fun getDirectionArrays(): JSONArray {
        val jsonArray = JSONArray()
        autoDirectionModels.forEach {
            val json = JSONObject()
            json.put("target", it.target)
            json.put("target_id", it.targetId)
            // The payload goes through toJson before being stored.
            json.put("payload", it.payload.toJson())
            jsonArray.add(json)
        }
        return jsonArray
    }
}
