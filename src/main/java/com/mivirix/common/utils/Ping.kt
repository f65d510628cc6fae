package com.mivirix.common.utils

import java.net.InetAddress

object Ping {

    /**
     * method to check whether a particular IP address is reachable on the network
     * @param ipAddress IP address that needs to be checked
     * @return true if reachable
     */
    @Throws(Exception::class)
    fun ping(ipAddress: String?): Boolean {
        // Waits up to 1500 ms. A host that cannot be resolved throws.
        return InetAddress.getByName(ipAddress).isReachable(1500)
    }

    /** [ping] for the host of a URL ("https://host:port/path" gives host). */
    @Throws(Exception::class)
    fun ping1(url: String?): Boolean =
        ping(url?.substringAfter("://")?.substringBefore('/')?.substringBefore(':'))
}
