/*
 * Holds one device record read from a UDP discovery reply on the local network, with each field
 * bound by fastjson to the JSON key of the same name. The getters and setters do nothing beyond
 * reading and writing those fields.
 */
package com.mivirix.net.lan.udp.pojo;

import com.alibaba.fastjson.annotation.JSONField;

public class UdpDeviceInfo {

    @JSONField(name = "dtp")
    private String dtp;

    /**
     * Signal strength as a whole number. Being a primitive, it stays 0 when a reply omits the key,
     * so a real 0 cannot be told apart from a missing value.
     */
    @JSONField(name = "rssi")
    private int rssi;

    @JSONField(name = "sv")
    private String sv;

    @JSONField(name = "ip")
    private String ip;

    @JSONField(name = "pid")
    private String pid;

    @JSONField(name = "did")
    private String did;

    @JSONField(name = "mac")
    private String mac;

    @JSONField(name = "hv")
    private String hv;

    public String getDtp() {
        return dtp;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSv() {
        return sv;
    }

    public String getIp() {
        return ip;
    }

    public String getPid() {
        return pid;
    }

    public String getDid() {
        return did;
    }

    public String getMac() {
        return mac;
    }

    public String getHv() {
        return hv;
    }

    public void setDtp(String dtp) {
        this.dtp = dtp;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSv(String sv) {
        this.sv = sv;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setHv(String hv) {
        this.hv = hv;
    }
}
