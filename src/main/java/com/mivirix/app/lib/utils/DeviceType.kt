package com.mivirix.app.lib.utils

/**
 * 设备类型分类
 */
enum class DeviceType {
    COMMON, // 普通设备

    BLE_GROUP, // 蓝牙组设备
    BLE_THIRD, // 蓝牙三方设备
    WIFI_GROUP, // wifi组设备
    ZIGBEE_GROUP, // zigbee 组设备

    ZIGBEE // zigbee 设备
    ;

    companion object {
        /**
         * Only the three *_GROUP values count; BLE_THIRD and ZIGBEE do not.
         */
        fun isGroupType(type: DeviceType): Boolean {
            return type == WIFI_GROUP || type == BLE_GROUP || type == ZIGBEE_GROUP
        }
    }
}
