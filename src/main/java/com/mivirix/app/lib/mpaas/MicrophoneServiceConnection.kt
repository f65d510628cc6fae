/*
 * Stores the microphone service's binder in MicrophoneManage once the service connects. A binder
 * of any other type is ignored, and a disconnect leaves the stored binder unchanged.
 */
package com.mivirix.app.lib.mpaas

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.mivirix.app.lib.mpaas.audio.MicrophoneManage
import com.mivirix.app.lib.service.MicrophoneService

internal class MicrophoneServiceConnection : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        (iBinder as? MicrophoneService.MicrophoneBinder ?: return)
            .also { MicrophoneManage.binder = it }
    }
    override fun onServiceDisconnected(componentName: ComponentName?) = Unit
}
