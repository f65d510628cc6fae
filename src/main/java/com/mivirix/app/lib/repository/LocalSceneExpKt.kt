/*
 * Stores each scene's device list as JSON under its sceneId in localSceneMMKV; a null list removes
 * the entry, and entries repeating a deviceId are dropped, keeping the first.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSON
import com.mivirix.app.lib.repository.Repository.Companion.localSceneMMKV
import com.mivirix.common.utils.toJson

//region 场景信息逻辑
fun Repository.setSceneInfos(sceneId: String, sceneInfos: List<SceneInfo>?) {
    (if (sceneInfos == null) null else localSceneMMKV?.putString(sceneId, sceneInfos.distinctBy { it.deviceId }.toJson()))
        ?: localSceneMMKV?.remove(sceneId)
}

/**
 * Returns null when nothing is stored for sceneId.
 */
fun Repository.getSceneInfo(sceneId: String): List<SceneInfo>? {
    return localSceneMMKV?.getString(sceneId, null)?.let {
        JSON.parseArray(it).toJavaList(SceneInfo::class.java)
    }
}
//endregion
