/*
 * Checks DeviceState's conversions in both directions and feeds hand-built frames to analysisData,
 * registering the test on EventBus to collect the events it posts.
 */
package com.elvitix.hlkradartool

import com.elvitix.hlkradartool.data.DataAnalysisHelper
import com.elvitix.hlkradartool.data.DeviceState
import com.elvitix.hlkradartool.data.ReceiveInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The conversions and the reply parsing that the screen's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Filled by onReceiveInfo, and only while the test is registered inside the try block.
     */
    private val events = ArrayList<ReceiveInfo>()

    @Subscribe
    fun onReceiveInfo(receiveInfo: ReceiveInfo) {
        events.add(receiveInfo)
    }

    @Test
    fun areasConvertToAndFromSignedLittleEndianMillimetres() {
        val state = DeviceState()
        // Worked example: (100 - 200) * 10 = -1000 is 0xFC18, written little-endian as "18FC".
        // Likewise 500 gives "F401", 1000 gives "E803" and 1500 gives "DC05".
        val hex = state.getSingleCoordinateFiltrationStringToModule(intArrayOf(100, 50, 300, 150), 10, 200)
        assertEquals("18FCF401E803DC05", hex)
        val mm = state.getCoordinateFiltration(hex)
        // toShort restores the sign: 0xFC18, which is 64536, reads back as -1000.
        assertArrayEquals(intArrayOf(-1000, 500, 1000, 1500), mm)
        // Back through the screen's addDragView formula: x / scale + origin, |y / scale|.
        assertArrayEquals(intArrayOf(100, 50, 300, 150), intArrayOf(mm[0] / 10 + 200, mm[1] / 10, mm[2] / 10 + 200, mm[3] / 10))
        assertEquals("0000000000000000", state.getSingleCoordinateFiltrationStringToView(null, 10, 200))
    }

    @Test
    fun replyFramesFillTheStateAndBecomeEvents() {
        val helper = DataAnalysisHelper.getInstance(RuntimeEnvironment.getApplication())
        // getOrPut creates the state now, so this same object is the one the frames fill.
        val state = helper.getDeviceStateByMAC("RULES")
        fun receive(hex: String) = helper.analysisData("RULES", hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val areas = "18FCF401E803DC05" + "0".repeat(32)
        EventBus.getDefault().register(this)
        try {
            // The length field 0x001E is 30 bytes, or 60 hex characters, which equals 80 - 20. The
            // status is 0000 and the mode is 1.
            receive("FDFCFBFA1E00C10100000100${areas}04030201")
            // Status 0100 leaves the state untouched, but the frame still posts an event with
            // blParam false.
            receive("FDFCFBFA1E00C10101000200${"0".repeat(48)}04030201")
            receive("FDFCFBFA0400C201010004030201")
            // The trailing FF breaks the end marker, and "0102" is too short, so neither posts an
            // event.
            receive("FDFCFBFA0400C201000004030201FF")
            receive("0102")
        } finally {
            EventBus.getDefault().unregister(this)
        }
        assertEquals(1, state.filtrationMode)
        assertArrayEquals(intArrayOf(-1000, 500, 1000, 1500), state.coordinateFiltrationMap[1])
        // Area 3 is zero, as taken from the first frame.
        assertArrayEquals(IntArray(4), state.coordinateFiltrationMap[3])
        assertEquals(
            listOf("C101 2 true", "C101 2 false", "C201 1 false"),
            events.map { "${it.strParam} ${it.iCode} ${it.blParam}" }
        )
    }
}
