/*
 * When invoked, adds the Mpaas device's id and name to the repository's quick cache as one entry.
 */
package com.mivirix.app.lib.mpaas.abs

import com.mivirix.app.lib.repository.addQuickCache
import com.mivirix.app.ui.page.main.TwoRefreshFragment

class `OpenQuickCacheCallback`(private val mpaas: Mpaas): ()->Unit {
    override fun invoke() {
        mpaas.repository.addQuickCache(TwoRefreshFragment.QuickModel().apply {
            deviceId = mpaas.device.deviceId
            title = mpaas.device.deviceName
            // Every entry this callback adds has type 1.
            type = 1
        })

    }
}
