/*
 * Describes a scene by image resource, name and id (the id defaults to the name), and looks up its
 * SceneInfo list in the global repository by that id.
 */
package com.mivirix.app.ui

import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.SceneInfo
import com.mivirix.app.lib.repository.getSceneInfo

/**
 *一个场景
 */
class Scene(
    imageRes: Int,
    val name: String,
    val sceneId: String = name,
) {
    var imageRes: Int = 0

    init {
        this.imageRes = imageRes
    }
    fun sceneInfos(): List<SceneInfo>? {
        return Repository.globalRepository.getSceneInfo(this.sceneId)
    }

    fun count(): Int {
        val infos = sceneInfos()
        // A repository result of null counts as zero scenes.
        return if (infos == null) 0 else infos.size
    }
}
