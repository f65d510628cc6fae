package com.mivirix.net.utils

/** Classifies IPv4 addresses: private ones (and loopback, which stands for the LAN here) are reached over Wi-Fi. */
object IpUtils {
    private fun octets(ip: String?): List<Int>? =
        ip?.split(".")?.takeIf { it.size == 4 }?.map { it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return null }

    fun isPrivateIp(ip: String?): Boolean {
        val (a, b) = octets(ip) ?: return false
        return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
    }

    fun isPublicIp(ip: String?): Boolean = octets(ip) != null && !isPrivateIp(ip)
}
