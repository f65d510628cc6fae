// Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: only the members this project calls.
package com.jieli.jl_bt_ota.model;

/** How an upgrade runs; firmwareFilePath names the firmware file. */
public class BluetoothOTAConfigure {
    public int priority, mtu = 20;
    public boolean useReconnect, isUseAuthDevice, isNeedChangeMtu, isUseJLServer;
    public String firmwareFilePath;
}
