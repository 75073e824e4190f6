package com.elvitix.hlkradartool.stub

import android.Manifest
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.elvitix.hlkradartool.R
import com.elvitix.hlkradartool.activity.BLEListActivity
import com.elvitix.hlkradartool.activity.SetParameter2450Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start, run in Robolectric as the app's host: a stand-in radar holding "detect only in the
 * areas" and area 1 is powered, the launcher's list is shown, the radar tapped, and the screen
 * that the tap started is launched; then what that screen shows is printed.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val areas = arrayOf(intArrayOf(-1000, 500, 1000, 2500), IntArray(4), IntArray(4))
        val screen = open(RadarModule("24:0A:C4:00:24:50", 1, areas)).get()
        val mode = screen.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId
        println("Mode: " + screen.findViewById<RadioButton>(mode).text)
        for (id in listOf(R.id.area_text_1, R.id.area_text_2, R.id.area_text_3)) {
            println(screen.findViewById<TextView>(id).text)
        }
    }

    companion object {
        /** Opens radar's area-filter screen as a user does: from the launcher, by tapping the radar. */
        fun open(radar: RadarModule): ActivityController<SetParameter2450Activity> {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            radar.power()
            val list = Robolectric.buildActivity(BLEListActivity::class.java).setup().get()
            val listView = list.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
            listView.performItemClick(listView.adapter.getView(0, null, listView), 0, 0)
            shadowOf(Looper.getMainLooper()).idle()
            val screen = Robolectric.buildActivity(
                SetParameter2450Activity::class.java, shadowOf(list).nextStartedActivity
            ).setup()
            shadowOf(Looper.getMainLooper()).idle()
            return screen
        }
    }
}
