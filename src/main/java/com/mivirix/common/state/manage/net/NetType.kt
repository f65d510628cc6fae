/*
 * Kind of default network that NetStatusManager reports.
 */
package com.mivirix.common.state.manage.net

/**
 * <p>手机当前的网络类型</p>
 */
enum class NetType {
    WIFI, MOBILE, NONE
}
