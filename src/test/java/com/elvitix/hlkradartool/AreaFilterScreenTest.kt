package com.elvitix.hlkradartool

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import com.elvitix.hlkradartool.activity.BLEListActivity
import com.elvitix.hlkradartool.activity.SetParameter2450Activity
import com.elvitix.hlkradartool.stub.RadarModule
import com.elvitix.hlkradartool.stub.Start
import com.elvitix.hlkradartool.view.Drag2View
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The screen's jobs, each from the launcher with a stand-in radar. */
@RunWith(RobolectricTestRunner::class)
class AreaFilterScreenTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh radar.
     */
    private val radar = RadarModule("24:0A:C4:00:00:01")
    private val area = intArrayOf(500, 1000, 1500, 3000)
    /**
     * The label an area shows when it has no rectangle.
     */
    private val placeholder = "(x:0m,y:0m,w:0m,h:0m)"
    private val switches = listOf(R.id.area_switch_1, R.id.area_switch_2, R.id.area_switch_3)
    private lateinit var controller: ActivityController<SetParameter2450Activity>
    private val screen get() = controller.get()
    /**
     * These are getters, so they follow whichever controller the current test opened.
     */
    private val field get() = screen.findViewById<Drag2View>(R.id.drag_view)

    @After
    fun closeScreen() {
        // Every test must call open first, because controller is lateinit.
        controller.pause().stop().destroy()
    }

    /**
     * Only area 1 is seeded; areas 2 and 3 keep the radar's all-zero defaults.
     */
    private fun open(mode: Int = 0, area1: IntArray = IntArray(4)) {
        radar.mode = mode
        radar.areas[0] = area1
        controller = Start.open(radar)
    }

    private fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun checked(id: Int) = screen.findViewById<CompoundButton>(id).isChecked

    /**
     * downTime, eventTime and metaState are 0. The event goes through dispatchTouchEvent so that
     * Drag2View's onTouchEvent handles it.
     */
    private fun touch(action: Int, x: Int, y: Int) =
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    /** The screen's addDragView: x / scale + origin, |y / scale|. */
    private fun pixels(mm: IntArray): IntArray {
        // Millimetres per pixel, by integer division. For example, a height of 800 gives a scale
        // of 10, so x1 = 500 maps to 50 + origin and y1 = 1000 maps to 100.
        val scale = 8000 / field.measuredHeight
        return intArrayOf(mm[0] / scale + field.origin, mm[1] / scale, mm[2] / scale + field.origin, mm[3] / scale)
    }

    @Test
    fun tappingTheListedRadarOpensItsScreen() {
        open()
        // The launcher's content is the ListView itself, the first child of android.R.id.content.
        val list = BLEListActivity.getInstance().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals("Radar\n" + radar.address, list.adapter.getItem(0))
        assertEquals(radar.address, screen.intent.getStringExtra("address"))
    }

    @Test
    fun openingShowsTheModulesModeAndAreas() {
        open(1, area)
        // Mode 1 checks the second radio button; the submit test shows that the third button
        // stores mode 2.
        assertTrue(checked(R.id.radioButton_2))
        // Only area 1 is non-zero, so only its switch is on.
        assertEquals(listOf(true, false, false), switches.map { checked(it) })
        assertEquals("(x:0.6m,y:1.0m,w:1.0m,h:2.0m)", text(R.id.area_text_1))
        assertEquals(placeholder, text(R.id.area_text_2))
        assertArrayEquals(pixels(area), field.getPeakArray(1))
        assertNull(field.getPeakArray(2))
    }

    @Test
    fun modeOffClearsTheSwitchesAndAreas() {
        open(2, area)
        click(R.id.radioButton_1)
        assertEquals(listOf(false, false, false), switches.map { checked(it) })
        assertNull(field.getPeakArray(1))
        // Turning the mode off removes the area views, not only hides them.
        assertEquals(0, field.childCount)
    }

    @Test
    fun modesTwoAndThreeRedrawTheModulesAreas() {
        open(2, area)
        click(R.id.radioButton_1)
        // Picking a mode again redraws the areas the radar last reported, not blank ones.
        click(R.id.radioButton_2)
        assertTrue(checked(R.id.area_switch_1))
        assertArrayEquals(pixels(area), field.getPeakArray(1))
        click(R.id.radioButton_3)
        // Switching to the third mode leaves the one area view in place rather than adding
        // another.
        assertEquals(1, field.childCount)
    }

    @Test
    fun anAreaSwitchAddsHidesAndShowsItsArea() {
        open()
        click(R.id.area_switch_2)
        // With no stored area, switching on adds a default rectangle.
        val added = field.getPeakArray(2)!!
        assertTrue(checked(R.id.area_switch_2))
        assertEquals(View.VISIBLE, field.getChildAt(0).visibility)
        click(R.id.area_switch_2)
        assertEquals(false, checked(R.id.area_switch_2))
        // A second click hides the view; a third shows the same rectangle again with no new child.
        assertEquals(View.GONE, field.getChildAt(0).visibility)
        click(R.id.area_switch_2)
        assertEquals(View.VISIBLE, field.getChildAt(0).visibility)
        assertArrayEquals(added, field.getPeakArray(2))
        assertEquals(1, field.childCount)
    }

    @Test
    fun draggingOrResizingAnAreaUpdatesItsLabel() {
        open()
        click(R.id.area_switch_1)
        val (left, top, right, bottom) = field.getPeakArray(1)!!
        // The touch lands 2 px inside the top-left corner, away from the bottom-right resize zone,
        // so the move offsets the whole rectangle by (10, 20).
        touch(MotionEvent.ACTION_DOWN, left + 2, top + 2)
        touch(MotionEvent.ACTION_MOVE, left + 12, top + 22)
        touch(MotionEvent.ACTION_UP, left + 12, top + 22)
        assertArrayEquals(intArrayOf(left + 10, top + 20, right + 10, bottom + 20), field.getPeakArray(1))
        val moved = text(R.id.area_text_1)
        assertNotEquals(placeholder, moved)
        // After the move, the right edge is at right + 10 and the bottom at bottom + 20. A touch
        // at (right + 8, bottom + 18) is therefore 2 px inside the new bottom-right corner and
        // starts a resize, which sets the right edge to right + 40.
        touch(MotionEvent.ACTION_DOWN, right + 8, bottom + 18)
        touch(MotionEvent.ACTION_MOVE, right + 40, bottom + 18)
        assertEquals(right + 40, field.getPeakArray(1)!![2])
        assertNotEquals(moved, text(R.id.area_text_1))
    }

    @Test
    fun submitWritesTheModeAndAreasToTheModule() {
        open()
        // The third radio button corresponds to module mode 2, as the assert below shows.
        click(R.id.radioButton_3)
        click(R.id.area_switch_1)
        val drawn = field.getPeakArray(1)!!
        click(R.id.submit_text)
        assertEquals(screen.getString(R.string.shezhi_chenggong), ShadowToast.getTextOfLatestToast())
        assertEquals(2, radar.mode)
        assertArrayEquals(drawn, pixels(radar.areas[0]))
        // Area 2 was never switched on, so it is written as all zeros.
        assertArrayEquals(IntArray(4), radar.areas[1])
    }

    @Test
    fun submitWithACheckedAreaButNoRectangleSendsNothing() {
        open()
        click(R.id.radioButton_3)
        // Setting isChecked directly skips the click handler, so no rectangle is added for area 2
        // and the submit is refused before anything is written.
        screen.findViewById<CompoundButton>(R.id.area_switch_2).isChecked = true
        click(R.id.submit_text)
        assertEquals(screen.getString(R.string.not_defined_area_2), ShadowToast.getTextOfLatestToast())
        assertEquals(0, radar.mode)
    }

    @Test
    fun aRefusedWriteShowsTheFailure() {
        open(1, area)
        click(R.id.radioButton_1)
        screen.findViewById<View>(R.id.submit_text).performClick()
        radar.receive("FDFCFBFA0200FE0004030201") // the module leaves configuration mode before the write
        shadowOf(Looper.getMainLooper()).idle()
        // A refused C200 write gets reply word C201 with status 0100, and the screen shows the
        // word followed by the failure text.
        assertEquals("C201" + screen.getString(R.string.shezhi_shibai), ShadowToast.getTextOfLatestToast())
        assertEquals(1, radar.mode)
    }

    @Test
    fun backClosesTheScreen() {
        open()
        click(R.id.tvBack)
        // The back view finishes the activity.
        assertTrue(screen.isFinishing)
    }
}
