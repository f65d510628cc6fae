package com.mivirix.net.utils.checker

import com.mivirix.common.deamon.IChecker
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.state.manage.net.NetType
import com.mivirix.net.api.NetApi

internal object UdpBoardcastChecker : IChecker {
    override fun onAppDeamonCheck() {
        NetApi.wifiUdpServer.startSearchDevices()
    }

    override fun isHandleChecker(): Boolean = NetStatusManager.netType == NetType.WIFI
}
