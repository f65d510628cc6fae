/*
 * Walks every key in the start-up activity's launch intent extras and passes each key with its
 * JSON-converted value to Lg.d.
 */
package com.mivirix.app.ui.page

import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.toJson

// 打印启动 intent 的全部 extras
class IntentExtrasLogger(private val activity: StartUpActivity) : Function0<Unit> {
    override fun invoke() {
        activity.intent.extras?.keySet()?.forEach {
            Lg.d("开屏intent key:$it value:${activity.intent?.extras?.get(it)?.toJson()}")
        }
    }
}
