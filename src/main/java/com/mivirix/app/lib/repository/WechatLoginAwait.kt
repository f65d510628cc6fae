/*
 * Passes a login result through after marking it as a temporary login and storing it in the
 * repository. Errors from the delegate propagate unchanged.
 */
package com.mivirix.app.lib.repository

import com.mivirix.app.lib.http.pojo.LoginPo
import rxhttp.IAwait

internal class WechatLoginAwait(
    private val delegate: IAwait<LoginPo>, private val repository: Repository,
) : IAwait<LoginPo> {
    override suspend fun await(): LoginPo {
        val await = delegate.await()
        await.isTempLogin = true
        repository.setLoginInfo(await)
        return await
    }


}
