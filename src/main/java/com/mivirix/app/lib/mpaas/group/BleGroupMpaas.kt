package com.mivirix.app.lib.mpaas.group

import com.mivirix.app.lib.device.group.BleGroupDevice

/** Panel of a BleGroupDevice. */
class BleGroupMpaas(device: BleGroupDevice) : GroupMpaas(device)
