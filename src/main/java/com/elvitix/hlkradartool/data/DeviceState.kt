package com.elvitix.hlkradartool.data

/**
 * What one radar holds, from its last C101 reply: the filter mode (0 off, 1 detect only in the
 * areas, 2 ignore the areas) and areas 1 to 3 as [x1, y1, x2, y2] in mm. Each value goes to and
 * from the module as 4 hex characters, a signed 16-bit little-endian number.
 */
class DeviceState {
    var filtrationMode = 0
    val coordinateFiltrationMap: MutableMap<Int, IntArray> = LinkedHashMap()

    /** 16 hex characters of one area to its four values. */
    fun getCoordinateFiltration(str: String): IntArray = IntArray(4) {
        (str.substring(it * 4 + 2, it * 4 + 4) + str.substring(it * 4, it * 4 + 2)).toInt(16).toShort().toInt()
    }

    /** A pixel rectangle [left, top, right, bottom] to one area: x = (px - origin) * scale, y = py * scale. */
    fun getSingleCoordinateFiltrationStringToModule(peak: IntArray, scale: Int, origin: Int): String =
        intArrayOf((peak[0] - origin) * scale, peak[1] * scale, (peak[2] - origin) * scale, peak[3] * scale)
            .joinToString("") { String.format("%02X%02X", it and 0xFF, (it shr 8) and 0xFF) }

    /** The same for a label; no rectangle gives an all-zero area. */
    fun getSingleCoordinateFiltrationStringToView(peak: IntArray?, scale: Int, origin: Int): String =
        if (peak == null) "0000000000000000" else getSingleCoordinateFiltrationStringToModule(peak, scale, origin)
}
