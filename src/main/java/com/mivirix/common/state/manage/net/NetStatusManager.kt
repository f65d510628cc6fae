package com.mivirix.common.state.manage.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.state.manage.BaseManager

/**
 * <p>网络状态管理</p>
 * Listeners get (old type, new type, internet reachable) on every change of the default network.
 */
object NetStatusManager : BaseManager<(NetType, NetType, Boolean) -> Unit>() {

    var netType: NetType = NetType.NONE
        private set

    /** Set back to true by the HTTP layer when a server answers. */
    var isEnableToInternet: Boolean = false

    private val connectivityManager: ConnectivityManager
        get() = CommonInitImpl.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun init() {
        refresh()
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = refresh()
            override fun onLost(network: Network) = refresh()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
        })
    }

    /**
     * Reads the active network and tells the listeners when its type or reachability changed.
     */
    fun refresh() {
        val caps = connectivityManager.run { getNetworkCapabilities(activeNetwork) }
        val newType = when {
            caps == null -> NetType.NONE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetType.WIFI
            else -> NetType.MOBILE
        }
        val internet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val old = netType
        if (old == newType && internet == isEnableToInternet) return
        netType = newType
        isEnableToInternet = internet
        mListener.toList().forEach { it(old, newType, internet) }
    }

    /**
     * With a lifecycle, the listener is removed on ON_DESTROY.
     */
    fun addListener(lifecycle: Lifecycle?, listener: (NetType, NetType, Boolean) -> Unit) {
        addListener(listener)
        lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) rmListener(listener)
        })
    }
}
