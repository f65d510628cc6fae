package com.mivirix.common.state.manage.front

/**
 * <p>APP 状态callback</p>
 */
interface AppFrontStatusListener {
    /**
     * <p>当APP状态变成 前台</p>
     */
    fun onAppToFront() {}

    /**
     * <p>当APP状态变成 后台</p>
     */
    fun onAppToBack() {}
}
