package com.mivirix.net.device.abs;

/**
 * A device reached over TCP: on the LAN at the address its UDP answer gave (localhost*), and through
 * the cloud relay (server*). checkOnline is its active online state, checkLocalhostOnline the state
 * reported for it by others (a gateway for its sub-devices).
 */
public interface TcpLocalhostAction {
    String getLocalhostTcpIpAddress();
    void setLocalhostTcpIpAddress(String localhostTcpIpAddress);
    int getLocalhostTcpPort();
    void setLocalhostTcpPort(int localhostTcpPort);
    int getCheckOnline();
    void setCheckOnline(int checkOnline);
    int getCheckLocalhostOnline();
    void setCheckLocalhostOnline(int checkLocalhostOnline);
    String getServerTcpIpAddress();
    void setServerTcpIpAddress(String serverTcpIpAddress);
    int getServerITcpPort();
    void setServerITcpPort(int serverITcpPort);
}
