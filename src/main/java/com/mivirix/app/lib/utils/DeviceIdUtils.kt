/*
 * Produces a per-device client id with fallbacks, plus a short password derived from it.
 */
package com.mivirix.app.lib.utils

import android.provider.Settings
import com.github.gzuliyujiang.oaid.DeviceID
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.MD5Util

object DeviceIdUtils {

    fun getClientId():String{
        var clientId: String? = Settings.System.getString(
            AppUtils.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        // Falls back in order: the Settings lookup, then DeviceID.getClientId, then
        // DeviceID.getPseudoID, each used only if the previous result is null or blank.
        if(clientId.isNullOrBlank()){
            clientId = DeviceID.getClientId()
        }
        if(clientId.isNullOrBlank()){
            clientId = DeviceID.getPseudoID()
        }
        return clientId
    }

    fun getTempPwd():String{
         // Takes the first ten characters of the MD5Util.encodeMD5 result of the client id.
         return MD5Util.encodeMD5(getClientId()).substring(0,10)
    }
}
