package com.elvitix.hlkradartool.data

import android.content.Context
import org.greenrobot.eventbus.EventBus

/** Keeps a DeviceState for each radar and turns the radars' reply frames into ReceiveInfo events. */
class DataAnalysisHelper private constructor() {
    private val deviceStates = HashMap<String, DeviceState>()

    fun getDeviceStateByMAC(mac: String): DeviceState = deviceStates.getOrPut(mac) { DeviceState() }

    /**
     * A reply frame is FDFCFBFA, its length (2 bytes, little-endian), the command word with the
     * high byte 01, the status (0000 done) and the value, then 04030201. Anything else is ignored.
     */
    fun analysisData(mac: String, data: ByteArray) {
        val hex = data.joinToString("") { String.format("%02X", it) }
        if (hex.length < 28 || !hex.startsWith("FDFCFBFA") || !hex.endsWith("04030201") ||
            (hex.substring(10, 12) + hex.substring(8, 10)).toInt(16) * 2 != hex.length - 20 ||
            hex.substring(14, 16) != "01"
        ) return
        val strParam = hex.substring(12, 16)
        val blParam = hex.substring(16, 20) == "0000"
        if (strParam == "C101" && blParam && hex.length == 80) {
            val deviceState = getDeviceStateByMAC(mac)
            deviceState.filtrationMode = (hex.substring(22, 24) + hex.substring(20, 22)).toInt(16)
            for (key in 1..3) {
                deviceState.coordinateFiltrationMap[key] =
                    deviceState.getCoordinateFiltration(hex.substring(8 + key * 16, 24 + key * 16))
            }
        }
        EventBus.getDefault().post(ReceiveInfo(mac, if (strParam == "C101") 2 else 1, blParam, strParam))
    }

    companion object {
        private var instance: DataAnalysisHelper? = null

        fun getInstance(context: Context): DataAnalysisHelper =
            instance ?: DataAnalysisHelper().also { instance = it }
    }
}
