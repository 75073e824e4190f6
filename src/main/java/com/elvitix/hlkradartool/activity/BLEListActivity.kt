/*
 * Scanning, connecting and writing share the activity's state in one fixed order. Each scan result
 * for a new address is added both to devices and to listAdapter, so a row's position is that
 * device's index. A tap stops the scan and connects, and gattCallback then runs its steps in turn:
 * discover services once connected, enable notifications on fff1, and open the screen once the
 * descriptor write completes. Only at that last step is the gatt stored in gattMap, which is all
 * that sendDataByMAC reads. Other screens reach sendDataByMAC through the companion's getInstance,
 * which onCreate sets.
 */
package com.elvitix.hlkradartool.activity

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.elvitix.hlkradartool.data.DataAnalysisHelper
import java.util.UUID

/**
 * The launcher: lists the radars a BLE scan finds. Tapping one connects to it, enables its
 * notifications and opens its area-filter screen; every notification goes to DataAnalysisHelper.
 */
class BLEListActivity : BaseActivity() {
    /**
     * Holds the devices in the same order as the rows of listAdapter, one per address, and only
     * scanCallback adds to it.
     */
    private val devices = ArrayList<BluetoothDevice>()
    /**
     * Keyed by MAC address and never emptied here. A radar is added only in onDescriptorWrite, so
     * before that sendDataByMAC sends nothing to it.
     */
    private val gattMap = HashMap<String, BluetoothGatt>()
    private lateinit var listAdapter: ArrayAdapter<String>
    /**
     * API 31 and later ask for the Bluetooth scan and connect permissions, while older versions
     * ask for fine location, which BLE scanning needs there.
     */
    private val permissions =
        if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * Looked up from the system BluetoothManager on every use rather than kept.
     */
    private val scanner
        get() = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A scan reports the same device many times, so matching on address keeps one row per
            // radar.
            if (devices.none { it.address == result.device.address }) {
                devices.add(result.device)
                // The row is the name, a newline and the address, for example
                // "Radar\n24:0A:C4:00:00:01". A device without a name gives a row that starts with
                // the newline.
                listAdapter.add("${result.device.name ?: ""}\n${result.device.address}")
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Other states are ignored, and services are looked up only once the link is up, which
            // leads on to onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY)
            // This only routes notifications to this callback. The radar sends them once its
            // 0x2902 Client Characteristic Configuration descriptor holds the enable value, which
            // the next lines write.
            gatt.setCharacteristicNotification(notify, true)
            val descriptor = notify.getDescriptor(CLIENT_CONFIG)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The radar is stored before the screen opens, so that the screen's writes through
            // sendDataByMAC find its gatt.
            gattMap[gatt.device.address] = gatt
            startActivity(
                Intent(mContext, SetParameter2450Activity::class.java).putExtra("address", gatt.device.address)
            )
        }

        // Android 13 and later call the form with the value, which calls this one.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Passes the raw bytes with the sender's address, which picks that radar's DeviceState
            // in the helper.
            DataAnalysisHelper.getInstance(mContext).analysisData(gatt.device.address, characteristic.value)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The last BLEListActivity created is the one that getInstance returns.
        instance = this
        listAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val listView = ListView(this)
        listView.adapter = listAdapter
        // The scan stops first, and position indexes devices because rows and devices are added
        // together. autoConnect is false, so the connection is attempted at once, over LE.
        listView.setOnItemClickListener { _, _, position, _ ->
            scanner.stopScan(scanCallback)
            devices[position].connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }
        setContentView(listView)
        // Scanning starts here only when every permission is already granted; otherwise it starts
        // after the request is answered.
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            scanner.startScan(scanCallback)
        } else {
            requestPermissions(permissions, 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result, as from a cancelled request, or any denial leaves scanning off, and
        // nothing asks again.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            scanner.startScan(scanCallback)
        }
    }

    /** Writes the hex frame, as bytes, to the write characteristic of the radar at mac. */
    fun sendDataByMAC(mac: String, hex: String) {
        // An unknown MAC, or a radar whose notification setup has not finished, returns without
        // sending.
        val gatt = gattMap[mac] ?: return
        val write = gatt.getService(SERVICE).getCharacteristic(WRITE)
        // Each pair of hex digits becomes one byte, so "FDFC" becomes [0xFD, 0xFC], with "FD"
        // (253) stored as the byte -3. The string must be whole pairs of hex digits.
        write.value = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        gatt.writeCharacteristic(write)
    }

    companion object {
        /**
         * Short UUIDs on the Bluetooth base UUID: service fff0 holds notify fff1 and write fff2,
         * and 2902 is the standard Client Characteristic Configuration descriptor.
         */
        val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private lateinit var instance: BLEListActivity

        /**
         * Because instance is lateinit, this throws UninitializedPropertyAccessException if no
         * BLEListActivity has been created yet.
         */
        fun getInstance(): BLEListActivity = instance
    }
}
