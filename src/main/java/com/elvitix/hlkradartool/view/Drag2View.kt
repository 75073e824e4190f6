package com.elvitix.hlkradartool.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.elvitix.hlkradartool.data.ReceiveInfo
import org.greenrobot.eventbus.EventBus

/**
 * The radar's field: the radar sits at the top edge at x = origin, y grows downward with distance
 * and the height stands for 8 m. Areas 1 to 3 are rectangles on it; a drag moves one, a drag from
 * near its bottom-right corner resizes it, and each move posts ReceiveInfo(iCode = -1, key).
 */
class Drag2View(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private val areaViews = LinkedHashMap<Int, View>()
    private val areaRects = HashMap<Int, Rect>()
    private val corner = (24 * resources.displayMetrics.density).toInt()
    private var touchKey = 0
    private var resizing = false
    private var lastX = 0
    private var lastY = 0

    /** The radar's x in pixels: half the width, 0 until laid out. */
    val origin: Int
        get() = width / 2

    fun addDragView(layoutId: Int, flag1: Boolean, flag2: Boolean, key: Int, flag3: Boolean) {
        addDragView(layoutId, width / 3, height * (2 * key - 1) / 8, width * 2 / 3, height * key / 4, flag1, flag2, key, flag3)
    }

    fun addDragView(
        layoutId: Int, left: Int, top: Int, right: Int, bottom: Int,
        flag1: Boolean, flag2: Boolean, key: Int, flag3: Boolean
    ) {
        val view = LayoutInflater.from(context).inflate(layoutId, this, false)
        areaViews[key] = view
        areaRects[key] = Rect(left, top, right, bottom)
        addView(view)
    }

    fun showMoveLayout(key: Int): Boolean {
        val view = areaViews[key] ?: return false
        view.visibility = View.VISIBLE
        return true
    }

    fun dismissMoveLayout(key: Int) {
        areaViews[key]?.visibility = View.GONE
    }

    fun onDeleteMoveLayout() {
        removeAllViews()
        areaViews.clear()
        areaRects.clear()
    }

    /** [left, top, right, bottom] in pixels of area key, or null when there is none. */
    fun getPeakArray(key: Int): IntArray? = areaRects[key]?.let { intArrayOf(it.left, it.top, it.right, it.bottom) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        for ((key, view) in areaViews) {
            val rect = areaRects.getValue(key)
            view.measure(
                MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for ((key, view) in areaViews) {
            val rect = areaRects.getValue(key)
            view.layout(rect.left, rect.top, rect.right, rect.bottom)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchKey = areaViews.keys.reversed().firstOrNull {
                    areaViews.getValue(it).visibility == View.VISIBLE && areaRects.getValue(it).contains(x, y)
                } ?: return false
                val rect = areaRects.getValue(touchKey)
                resizing = x > rect.right - corner && y > rect.bottom - corner
            }
            MotionEvent.ACTION_MOVE -> {
                val rect = areaRects[touchKey] ?: return false
                if (resizing) {
                    rect.right = maxOf(rect.left + corner, x)
                    rect.bottom = maxOf(rect.top + corner, y)
                } else {
                    rect.offset(x - lastX, y - lastY)
                }
                requestLayout()
                EventBus.getDefault().post(ReceiveInfo(iCode = -1, key = touchKey))
            }
        }
        lastX = x
        lastY = y
        return true
    }
}
