/*
 * Plays a radar module under Robolectric's Bluetooth shadows: power() advertises it, a connection
 * gets the notify and write characteristics, and each written frame goes through receive(). The
 * reply is posted to the main looper and is sent as a notification only after notifications are
 * enabled. receive() refuses every command except FF00 until FF00 with value 0100 opens
 * configuration; it answers C100 with the held mode and areas and stores the values sent with
 * C200.
 */
package com.elvitix.hlkradartool.stub

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the radar module, a device that is not rebuilt here: it is played under
 * Robolectric's Bluetooth shadows. It advertises, serves the module's GATT service (notify fff1,
 * write fff2), reads each frame the app writes and answers it later on the main looper by a
 * notification, from what it holds: configuration mode, the filter mode and the three areas.
 */
class RadarModule(
    val address: String,
    var mode: Int = 0,
    val areas: Array<IntArray> = Array(3) { IntArray(4) }
) {
    private var configuring = false
    private var notifying = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Switches the adapter on and advertises, so that the app's next scan finds this radar. */
    fun power() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("Radar")
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
    }

    private fun connect(gatt: BluetoothGatt) {
        val notify = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        service.addCharacteristic(
            BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        )
        val gattShadow = shadowOf(gatt)
        gattShadow.addDiscoverableService(service)
        gattShadow.allowCharacteristicNotification(notify)
        val app = gattShadow.gattCallback
        gattShadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                val reply = receive(written.value.joinToString("") { String.format("%02X", it) })
                    .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                mainHandler.post {
                    notify.value = reply
                    if (notifying) app.onCharacteristicChanged(gatt, notify, reply)
                }
            }
        })
        mainHandler.post { gattShadow.notifyConnection(address) }
    }

    /** Takes one frame written to the module, in hex, and gives the module's reply to it. */
    fun receive(frame: String): String {
        val word = frame.substring(12, 16)
        val value = frame.substring(16, frame.length - 8)
        var done = frame.startsWith("FDFCFBFA") && frame.endsWith("04030201") &&
            frame.substring(8, 12) == hex(value.length / 2 + 2) && (configuring || word == "FF00")
        var answer = ""
        if (done) when (word) {
            "FF00" -> if (value == "0100") configuring = true else done = false
            "FE00" -> configuring = false
            "C100" -> answer = hex(mode) + areas.joinToString("") { area -> area.joinToString("") { hex(it) } }
            "C200" -> done = value.length == 52 && store(value)
            else -> done = false
        }
        val body = word.substring(0, 2) + "01" + (if (done) "0000" else "0100") + answer
        return "FDFCFBFA" + hex(body.length / 2) + body + "04030201"
    }

    private fun store(value: String): Boolean {
        val numbers = value.chunked(4).map { (it.substring(2) + it.substring(0, 2)).toInt(16).toShort().toInt() }
        if (numbers[0] !in 0..2) return false
        mode = numbers[0]
        for (i in 0..2) areas[i] = numbers.subList(1 + 4 * i, 5 + 4 * i).toIntArray()
        return true
    }

    private fun hex(number: Int) = String.format("%02X%02X", number and 0xFF, (number shr 8) and 0xFF)

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
