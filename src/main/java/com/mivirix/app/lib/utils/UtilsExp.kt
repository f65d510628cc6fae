/*
 * Collects input checks and small helpers. The verify functions return null when a value is
 * acceptable and a localized message otherwise, and they test blank input before length, so the
 * first failing rule decides the message. The other helpers dump a BLE device's GATT tree as JSON,
 * load weather conditions from an asset, finish activities down to a tagged JumpActivity, gate
 * vibration on a setting, classify network errors and unescape a scene payload.
 */
package com.mivirix.app.lib.utils

import android.annotation.SuppressLint
import app.oupespower.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.http.pojo.AutoConditionPo
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.isShock
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.common.state.manage.front.AppFrontStatusManager
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.VibrateUtils
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.getResStringByName
import com.mivirix.net.lan.ble.BleHelper
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.EmptyStackException
import java.util.regex.Pattern
import kotlin.io.readText

private val number = "0123456789"

/**
 * Accepts only strings of at least 5 characters that are all ASCII digits: 12345 passes, while
 * 1234 and 1234a fail.
 */
fun checkPhone(text:String):Boolean{
    if(text.length<5){
        return false
    }
    text.forEach {
        if(!number.contains(it)){
            return false
        }
    }
    return true
}

fun checkEmail(text:String):Boolean{
    return  if(""==text){
        false
     }else{
        Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$").matcher(text).matches()
    }
}

/**
 * 校验账户是否合法
 */
fun verifyAccount(text:String):String?{
    // A string that passes checkPhone returns null; anything else must pass checkEmail or it gets
    // the third message.
    return if(checkPhone(text)){//是手机号
        if(text.length<5){
            getResString(R.string.app_text320)
        }else{
            text.forEach {
                if(!number.contains(it)){
                    return getResString(R.string.app_text321)
                }
            }
            null
        }
    }else{
        if(checkEmail(text)){//是邮箱才合法
            null
        }else{
            getResString(R.string.app_text322)
        }
    }
}

fun verifyPassword(text:String):String?{
    if(text.isBlank()){
        return getResString(R.string.app_text323)
    }
    // Length counts characters and both bounds are inclusive: 6 and 20 pass, 5 and 21 fail.
    if(text.length !in 6..20){
        return getResString(R.string.app_text324)
    }
    return null
}

fun verifyPasswordDifferent(text:String, text1:String):String?{
    if(text != text1){
        return getResString(R.string.app_text4021)
    }
    return null
}

fun verifyUserName(text:String):String?{
    if (text.isBlank()) {
        return  getResString(R.string.app_text325)
    }

    // Only more than 20 characters fails, so exactly 20 passes; the room, group and scene checks
    // use the same rule.
    if(text.length > 20){
        return  getResString(R.string.app_text326)
    }

    return null
}

fun verifyRoomName(text:String):String?{
    if (text.isBlank()) {
        return  getResString(R.string.app_text327)
    }

    if(text.length > 20){
        return  getResString(R.string.app_text328)
    }

    return null
}

fun verifyGroupName(text:String):String?{
    if (text.isBlank()) {
        return  getResString(R.string.app_text329)
    }

    if(text.length > 20){
        return  getResString(R.string.app_text330)
    }

    return null
}

fun verifySceneName(text:String):String?{
    if (text.isBlank()) {
        return  getResString(R.string.app_text533)
    }

    if(text.length > 20){
        return  getResString(R.string.app_text534)
    }

    return null
}

fun verifyDeviceName(text:String):String?{
    if (text.isBlank()) {
        return  getResString(R.string.app_text510)
    }

    // Device names allow up to 255 characters, unlike the 20-character limit of the other name
    // checks.
    if(text.length > 255){
        return  getResString(R.string.app_text509)
    }

    return null
}
fun verifyAutoName(text:String?):String?{
    if (text.isNullOrBlank()) {
        return  getResString(R.string.app_text2121)
    }

    if(text.length > 100){
        return  getResString(R.string.app_text2122)
    }

    return null
}

/**
 * Checks run in this order: name, name length, conditions, directions. Only the first failure is
 * reported.
 */
fun verifyAutoForm(text:String?, conditions:JSONArray, directions:JSONArray):String?{
    if (text.isNullOrBlank()) {
        return  getResString(R.string.app_text2121)
    }

    if(text.length > 100){
        return  getResString(R.string.app_text2122)
    }

    if(conditions.isEmpty()){
        return  getResString(R.string.app_text2123)
    }

    if(directions.isEmpty()){
        return  getResString(R.string.app_text2124)
    }
    return null
}

/**
 * Returns an empty array for a null mac or when no GATT is found for it. Otherwise it holds one
 * object per service with uuid and chacs; each characteristic has uuid, properties, permissions
 * and descs, and each descriptor has uuid and permissions.
 */
@SuppressLint("MissingPermission")
fun getServiceJsonArr(mac:String?):JSONArray{
   if(mac==null){
       return JSONArray()
   }
    val jsonArray = JSONArray()
    BleHelper.ble.bleRequest.getBluetoothGatt(mac)?.apply {
        services?.forEach {
            val serviceObj = JSONObject()
            serviceObj["uuid"] = it.uuid.toString()

            val chacs = JSONArray()
            it.characteristics?.forEach {
                val chObj = JSONObject()
                chObj["uuid"] = it.uuid.toString()
                chObj["properties"] = it.properties
                chObj["permissions"] = it.permissions
                val descs = JSONArray()
                it.descriptors?.forEach {
                    val dcObj = JSONObject()
                    dcObj["uuid"] = it.uuid.toString()
                    dcObj["permissions"] =  it.permissions
                    descs.add(dcObj)
                }
                chObj["descs"] = descs
                chacs.add(chObj)
            }
            serviceObj["chacs"] = chacs
            jsonArray.add(serviceObj)
        }
    }
    return jsonArray
}

/**
 * Reads condition/weather/condition.json from assets and replaces each keyName with the string
 * resource of that name. For entries with valueType 1, each condition name is replaced the same
 * way.
 */
fun getWeatherCondition():List<AutoConditionPo>{
    val inputStream = AppInit.context.assets.open("condition/weather/condition.json")
    val inputStreamReader = InputStreamReader(inputStream, Charset.defaultCharset())
    val json = inputStreamReader.readText()
    val weatherObj = JSONObject.parseObject(json)
    val weatherArray = weatherObj.getJSONArray("weather")
    val list = weatherArray.toJavaList(AutoConditionPo::class.java)
    list.forEach {weatherPo->
        weatherPo.keyName = getResStringByName(weatherPo.keyName)
        if(weatherPo.valueType == 1){
            weatherPo.conditions.forEach {
                it.name = getResStringByName(it.name)
            }
        }
    }
    inputStreamReader.close()
    return list
}

/**
 * Pops and finishes activities from the top of AppFrontStatusManager.activityStack until a
 * JumpActivity whose activityTag equals tag is on top, and that one stays open. If no activity
 * matches, every activity is finished.
 */
fun ActivityUtils.finishToActivity(tag:String,isLoadAnim:Boolean = true){
    val activityStack = AppFrontStatusManager.activityStack
    if(activityStack.isEmpty()){
        return
    }
    try{
        while (activityStack.size>0){
            val activity = activityStack.peek()
            if(activity is JumpActivity&&activity.activityTag==tag){
                return
            }
            val topActivity = activityStack.pop()
            topActivity.finish()
            if(!isLoadAnim){
                // Passing zero for both animations turns off the transition for this finish.
                topActivity.overridePendingTransition(0, 0)//去除默认动画
            }
        }
    }catch (e:EmptyStackException){
        e.printStackTrace()
    }
}

/**
 * Vibrates only while the stored isShock setting is on.
 */
fun VibrateUtils.vibrateByVar(time:Long){
    if(Repository.globalRepository.isShock()){
        vibrate(time)
    }
}


fun Throwable.isNetError() = this is ConnectException || this is UnknownHostException

/**
 * Replaces two backslashes followed by a quote with a bare quote, but only when the preceding
 * character is not a backslash or parenthesis, so the text a\\"b becomes a"b. A null payload
 * returns an empty string.
 */
fun SceneNewPo.DeviceEndpointItem.noEscapePayload():String{
    payload?.let {p->
        val payload = p.replace(Regex("(?<=[^(\\\\)])\\\\\\\\\""),"\"")
        Lg.d("转换json:$payload")
        return payload
    }
    return ""
}
