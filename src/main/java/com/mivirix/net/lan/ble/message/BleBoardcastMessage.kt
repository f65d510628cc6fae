/*
 * Runs one non-connectable, low-latency advertisement inside the sender's one-at-a-time loop.
 * BleSender calls onHandlerMessage while holding its lock, so the sleep below keeps every later
 * message waiting until this advertisement has stopped. A 300 ms burst blocks the queue for about
 * 300 ms.
 */
package com.mivirix.net.lan.ble.message

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.message.abs.BaseBleMessage
import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Advertises [data] as manufacturer data of [manufacturerId] for ADVERTISE_TIME ms: how a 2.4G device,
 * which nothing connects to, is told a command.
 */
class BleBoardcastMessage(private val manufacturerId: Int, private val data: ByteArray) : BaseBleMessage(emptyList()) {
    override val chacUuid: UUID get() = BleConstant.UUID_WRITE

    @SuppressLint("MissingPermission")
    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        // Returns without advertising when there is no adapter, Bluetooth is off or the adapter
        // cannot advertise; the message then just ends.
        val advertiser = BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser ?: return
        // stopAdvertising must be given this same callback object to end this advertisement.
        val callback = object : AdvertiseCallback() {}
        advertiser.startAdvertising(
            AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(false).build(),
            AdvertiseData.Builder().addManufacturerData(manufacturerId, data).build(), callback,
        )
        Thread.sleep(ADVERTISE_TIME)
        advertiser.stopAdvertising(callback)
    }

    companion object {
        const val ADVERTISE_TIME = 300L
    }
}
