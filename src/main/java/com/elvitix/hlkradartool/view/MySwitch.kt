package com.elvitix.hlkradartool.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

/** A switch that a tap does not flip: its click listener sets isChecked by hand. */
class MySwitch(context: Context, attrs: AttributeSet?) : Switch(context, attrs) {
    override fun toggle() {}
}
