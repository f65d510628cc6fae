package com.mivirix.net.api.abs

import com.mivirix.net.lan.tcp.NetTcpSender
import com.mivirix.net.lan.tcp.SnManage
import com.mivirix.net.lan.tcp.WifiTcpSender
import com.mivirix.net.lan.tcp.message.TcpMessageBuilder

/** Sends [data] to a Wi-Fi device at [ip]:[port]. */
fun WifiTcpSender.sendMessage(data: String, ip: String, port: Int) =
    sendMessage(TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(ip).tcpPort(port).build(SnManage.createSn()))

/** Sends [data] to the cloud relay at [ip]:[port]. */
fun NetTcpSender.sendMessage(data: String, ip: String, port: Int) =
    sendMessage(TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(ip).tcpPort(port).build(SnManage.createSn()))
