/*
 * Shared startup hooks. onCreate must run first, because it stores the Application that context
 * and the managers read. Once the user agrees to the clause, network and foreground tracking
 * start, and the AppDeamon thread starts 3000 ms later on BgHandler.
 */
package com.mivirix.common.init

import android.app.Application
import com.mivirix.common.deamon.AppDeamon
import com.mivirix.common.state.manage.front.AppFrontStatusManager
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.Lg

/**
 * <p>common init</p>
 */
object CommonInitImpl : BaseInit() {
    override fun onCreate(app: Application) {
        // Must come first, because it sets app, which context reads on the next line.
        super.onCreate(app)
        Lg.init(context)
    }

    override fun onDestory(app: Application) {
        super.onDestory(app)
    }

    /**
     * Call this at most once per process, because starting AppDeamon a second time throws
     * IllegalThreadStateException.
     */
    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)
        NetStatusManager.init()
        AppFrontStatusManager.init()
        //打开守护线程 延迟三秒
        BgHandler.handler.postDelayed({ AppDeamon.start() }, 1000L * 3)
    }
}
