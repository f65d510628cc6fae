/*
 * Holds each element of getAllDeviceModelV2's answer: a device type's code and name with its list
 * of models, each model in turn listing its dpid numbers and mpass themes. Every field is private
 * with a plain getter and setter, the bean form that fastjson reads and writes. No field has a
 * default, so anything the JSON lacks stays null, lists included.
 */
package com.mivirix.app.lib.http.pojo;

import java.util.List;

/** One device type of the product catalogue with its models. A Java bean: read both ways. */
public class DeviceModelV2Po {
    /**
     * Both fields are declared together and start null.
     */
    private String deviceTypeCode, deviceTypeName;
    private List<DeviceModel> deviceModels;

    public String getDeviceTypeCode() { return deviceTypeCode; }
    public void setDeviceTypeCode(String v) { deviceTypeCode = v; }
    public String getDeviceTypeName() { return deviceTypeName; }
    public void setDeviceTypeName(String v) { deviceTypeName = v; }
    /**
     * The getter returns the stored list itself, not a copy, so changes to it change this object.
     */
    public List<DeviceModel> getDeviceModels() { return deviceModels; }
    public void setDeviceModels(List<DeviceModel> v) { deviceModels = v; }

    /** deviceProtocol "1" is the vendor protocol, "2" a third-party BLE device matched by bleName. */
    public static class DeviceModel {
        /**
         * Every text property of a model is a String, even codes that look numeric; exts is kept
         * as raw text.
         */
        private String deviceProductId, deviceModelName, network, icon, deviceProtocol, bleName, exts, deviceTypeCode, sceneMpaasUrl;
        /**
         * Boxed Integers: a null element is possible, and unboxing one throws.
         */
        private List<Integer> dpid;
        /**
         * The same MpassItem type that DeviceInfoPo.mpass holds.
         */
        private List<MpassItem> mpass;

        public String getDeviceProductId() { return deviceProductId; }
        public void setDeviceProductId(String v) { deviceProductId = v; }
        public String getDeviceModelName() { return deviceModelName; }
        public void setDeviceModelName(String v) { deviceModelName = v; }
        /** the net type code ("01".."05") */
        public String getNetwork() { return network; }
        public void setNetwork(String v) { network = v; }
        public String getIcon() { return icon; }
        public void setIcon(String v) { icon = v; }
        /**
         * A String, so compare it with "1" or "2", not with numbers.
         */
        public String getDeviceProtocol() { return deviceProtocol; }
        public void setDeviceProtocol(String v) { deviceProtocol = v; }
        public String getBleName() { return bleName; }
        public void setBleName(String v) { bleName = v; }
        public String getExts() { return exts; }
        public void setExts(String v) { exts = v; }
        public String getDeviceTypeCode() { return deviceTypeCode; }
        public void setDeviceTypeCode(String v) { deviceTypeCode = v; }
        public String getSceneMpaasUrl() { return sceneMpaasUrl; }
        public void setSceneMpaasUrl(String v) { sceneMpaasUrl = v; }
        public List<Integer> getDpid() { return dpid; }
        public void setDpid(List<Integer> v) { dpid = v; }
        public List<MpassItem> getMpass() { return mpass; }
        public void setMpass(List<MpassItem> v) { mpass = v; }
    }

    /** A mini-program theme of a model. */
    public static class MpassItem {
        /**
         * The URL and icon of one theme; both are null when the JSON leaves them out.
         */
        private String mpassUrl, icon;

        public String getMpassUrl() { return mpassUrl; }
        public void setMpassUrl(String v) { mpassUrl = v; }
        public String getIcon() { return icon; }
        public void setIcon(String v) { icon = v; }
    }
}
