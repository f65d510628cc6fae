package com.mivirix.app.lib.mpaas.group

import com.mivirix.app.lib.device.group.ZigbeeGroupDevice

/** Panel of a ZigbeeGroupDevice. */
class ZigbeeGroupMpaas(device: ZigbeeGroupDevice) : GroupMpaas(device)
