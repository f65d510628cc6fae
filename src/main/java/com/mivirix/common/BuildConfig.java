package com.mivirix.common;

/**
 * Build constants of the common module: the ports of the device network.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.mivirix.common";
    /** UDP port on which Wi-Fi devices answer the LAN search. */
    public static final int UDP_BOARDCAST_PORT = 6095;
    /** TCP port of a Wi-Fi device's LAN control. */
    public static final int WIFI_TCP_PORT = 5555;
    /** TCP port of the cloud relay. */
    public static final int COZYLIFE_TCP_PORT = 5556;
}
