package com.mivirix.app.lib.mpaas.group

import com.mivirix.app.lib.device.group.WifiGroupDevice

/** Panel of a WifiGroupDevice. */
class WifiGroupMpaas(device: WifiGroupDevice) : GroupMpaas(device)
