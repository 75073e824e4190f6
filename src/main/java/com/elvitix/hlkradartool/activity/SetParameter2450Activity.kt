/*
 * Edits up to three rectangular filter areas for one radar module, identified by the MAC address
 * passed in the "address" extra, and sends them over BLE through BLEListActivity. Every outgoing
 * frame goes through sendSetValue, which stores the frame in strWillSendData and sends a fixed
 * lead frame first; the pending frame goes out only when a set reply with parameter FF01 arrives
 * in onReceiveInfoMessage. onResume queues a query, and its C101 reply selects the radio button
 * from deviceState.filtrationMode and calls initData to redraw the areas. The submit button reads
 * the three switches and the Drag2View rectangles, then builds one set frame.
 */
package com.elvitix.hlkradartool.activity

import android.os.Bundle
import android.util.Log
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.elvitix.hlkradartool.R
import com.elvitix.hlkradartool.callback.DrawViewCallback
import com.elvitix.hlkradartool.data.DataAnalysisHelper
import com.elvitix.hlkradartool.data.DeviceState
import com.elvitix.hlkradartool.data.ReceiveInfo
import com.elvitix.hlkradartool.view.Drag2View
import com.elvitix.hlkradartool.view.MySwitch
import java.text.DecimalFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements DrawViewCallback, but moveCallback does nothing, so dragging a rectangle sends
 * nothing until submit is pressed.
 */
class SetParameter2450Activity : BaseActivity(), DrawViewCallback {
    private val TAG = SetParameter2450Activity::class.java.simpleName
    private var strNowDevMac: String = ""
    /**
     * Replies are acted on only while this is true, which is between onResume and onPause.
     */
    private var isShowTask = false //当前页面是否显示中
    private lateinit var deviceState: DeviceState
    private var areaNowIndex = 0
    /**
     * Holds the frame to send after the FF01 reply. It is never cleared, so each later FF01 reply
     * sends it again.
     */
    private var strWillSendData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_parameter2450)
        // The !! throws if the activity is started without an "address" extra.
        strNowDevMac = intent.getStringExtra("address")!!
        initView()
        EventBus.getDefault().register(this)
        // Must be assigned before any reply or click reaches code that reads deviceState, since it
        // is lateinit.
        deviceState = DataAnalysisHelper.getInstance(mContext).getDeviceStateByMAC(strNowDevMac)
    }

    fun initView() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener {
            finish()
        }
        // Only clears the switches and rectangles locally. Mode 0 reaches the module only when
        // submit is pressed.
        findViewById<RadioButton>(R.id.radioButton_1).setOnClickListener {
            findViewById<MySwitch>(R.id.area_switch_1).isChecked = false
            findViewById<MySwitch>(R.id.area_switch_2).isChecked = false
            findViewById<MySwitch>(R.id.area_switch_3).isChecked = false
            findViewById<Drag2View>(R.id.drag_view).onDeleteMoveLayout()
        }
        // Both filtering modes reload the stored areas through initData, which sends a query
        // instead if the view is not laid out yet.
        findViewById<RadioButton>(R.id.radioButton_2).setOnClickListener {
            initData()
        }
        findViewById<RadioButton>(R.id.radioButton_3).setOnClickListener {
            initData()
        }
        // The handler flips isChecked itself from the current value. Turning on first tries to
        // show an existing rectangle for key 1, and adds a new one only when showMoveLayout
        // returns false.
        findViewById<MySwitch>(R.id.area_switch_1).setOnClickListener {
            if (findViewById<MySwitch>(R.id.area_switch_1).isChecked) {
                findViewById<MySwitch>(R.id.area_switch_1).isChecked = false
                findViewById<Drag2View>(R.id.drag_view).dismissMoveLayout( 1)
            } else {
                findViewById<MySwitch>(R.id.area_switch_1).isChecked = true
                if (!findViewById<Drag2View>(R.id.drag_view).showMoveLayout( 1)) {
                    findViewById<Drag2View>(R.id.drag_view)
                        .addDragView(R.layout.my_self_view, false, false,  1, true)
                }
            }
        }
        findViewById<MySwitch>(R.id.area_switch_2).setOnClickListener {
            if (findViewById<MySwitch>(R.id.area_switch_2).isChecked) {
                findViewById<MySwitch>(R.id.area_switch_2).isChecked = false
                findViewById<Drag2View>(R.id.drag_view).dismissMoveLayout( 2)
            } else {
                findViewById<MySwitch>(R.id.area_switch_2).isChecked = true
                if (!findViewById<Drag2View>(R.id.drag_view).showMoveLayout( 2)) {
                    findViewById<Drag2View>(R.id.drag_view)
                        .addDragView(R.layout.my_self_view, false, false,  2, true)
                }
            }
        }
        findViewById<MySwitch>(R.id.area_switch_3).setOnClickListener {
            if (findViewById<MySwitch>(R.id.area_switch_3).isChecked) {
                findViewById<MySwitch>(R.id.area_switch_3).isChecked = false
                findViewById<Drag2View>(R.id.drag_view).dismissMoveLayout( 3)
            } else {
                findViewById<MySwitch>(R.id.area_switch_3).isChecked = true
                if (!findViewById<Drag2View>(R.id.drag_view).showMoveLayout( 3)) {
                    findViewById<Drag2View>(R.id.drag_view)
                        .addDragView(R.layout.my_self_view, false, false,  3, true)
                }
            }
        }
        // Builds one frame whose middle is a 4-character status followed by three 16-character
        // area blocks, one per switch, in area order 1, 2, 3.
        findViewById<TextView>(R.id.submit_text).setOnClickListener {
            var strSetStatus = ""
            var strSend: String = ""
            // If no radio button is checked, no branch runs and the frame is sent with empty
            // status and area strings.
            when (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId) {
                R.id.radioButton_3 -> {
                    // A switched-off area contributes 16 zeros. A switched-on area with no
                    // rectangle aborts the whole click, so nothing is sent and the partial strSend
                    // is dropped.
                    strSend += findViewById<MySwitch>(R.id.area_switch_1).isChecked.let {
                        if (it) {
                            val peakIntArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray( 1)
                            if (peakIntArray == null) {
                                showToast(getString(R.string.not_defined_area_1))
                                return@setOnClickListener
                            }
                            deviceState.getSingleCoordinateFiltrationStringToModule(
                                peakIntArray,
                                8000 / findViewById<Drag2View>(R.id.drag_view).measuredHeight,
                                findViewById<Drag2View>(R.id.drag_view).origin
                            )
                        } else "0000000000000000"
                    }
                    strSend += findViewById<MySwitch>(R.id.area_switch_2).isChecked.let {
                        if (it) {
                            val peakIntArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray(2)
                            if (peakIntArray == null) {
                                showToast(getString(R.string.not_defined_area_2))
                                return@setOnClickListener
                            }
                            deviceState.getSingleCoordinateFiltrationStringToModule(
                                peakIntArray,
                                8000 / findViewById<Drag2View>(R.id.drag_view).measuredHeight,
                                findViewById<Drag2View>(R.id.drag_view).origin
                            )
                        } else "0000000000000000"
                    }
                    strSend += findViewById<MySwitch>(R.id.area_switch_3).isChecked.let {
                        if (it) {
                            val peakIntArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray(3)
                            if (peakIntArray == null) {
                                showToast(getString(R.string.not_defined_area_3))
                                return@setOnClickListener
                            }
                            deviceState.getSingleCoordinateFiltrationStringToModule(
                                peakIntArray,
                                8000 / findViewById<Drag2View>(R.id.drag_view).measuredHeight,
                                findViewById<Drag2View>(R.id.drag_view).origin
                            )
                        } else "0000000000000000"
                    }

                    // Status for the third radio button. The second uses "0100" and the first
                    // "0000".
                    strSetStatus = "0200"
                }
                R.id.radioButton_2 -> {
                    // Returns silently before any division by measuredHeight when the view has not
                    // been measured or has no origin yet.
                    if (findViewById<Drag2View>(R.id.drag_view).measuredHeight == 0 ||
                        findViewById<Drag2View>(R.id.drag_view).origin == 0
                    ) return@setOnClickListener

                    strSend += findViewById<MySwitch>(R.id.area_switch_1).isChecked.let {
                        if (it) {
                            val peakIntArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray( 1)
                            if (peakIntArray == null) {
                                showToast(getString(R.string.not_defined_area_1))
                                return@setOnClickListener
                            }
                            deviceState.getSingleCoordinateFiltrationStringToModule(
                                peakIntArray,
                                8000 / findViewById<Drag2View>(R.id.drag_view).measuredHeight,
                                findViewById<Drag2View>(R.id.drag_view).origin
                            )
                        } else "0000000000000000"
                    }
                    strSend += findViewById<MySwitch>(R.id.area_switch_2).isChecked.let {
                        if (it) {
                            val peakIntArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray(2)
                            if (peakIntArray == null) {
                                showToast(getString(R.string.not_defined_area_2))
                                return@setOnClickListener
                            }
                            deviceState.getSingleCoordinateFiltrationStringToModule(
                                peakIntArray,
                                8000 / findViewById<Drag2View>(R.id.drag_view).measuredHeight,
                                findViewById<Drag2View>(R.id.drag_view).origin
                            )
                        } else "0000000000000000"
                    }
                    strSend += findViewById<MySwitch>(R.id.area_switch_3).isChecked.let {
                        if (it) {
                            val peakIntArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray(3)
                            if (peakIntArray == null) {
                                showToast(getString(R.string.not_defined_area_3))
                                return@setOnClickListener
                            }
                            deviceState.getSingleCoordinateFiltrationStringToModule(
                                peakIntArray,
                                8000 / findViewById<Drag2View>(R.id.drag_view).measuredHeight,
                                findViewById<Drag2View>(R.id.drag_view).origin
                            )
                        } else "0000000000000000"
                    }
                    strSetStatus = "0100"
                }
                // Off mode needs no rectangles: all 48 area characters are zero, which is three
                // empty 16-character blocks.
                R.id.radioButton_1 -> {
                    strSetStatus = "0000"
                    strSend = "000000000000000000000000000000000000000000000000"
                }
            }
            // Goes through sendSetValue, so this frame is only sent after the module answers the
            // lead frame with FF01.
            sendSetValue("FDFCFBFA1C00C200${strSetStatus}${strSend}04030201")
        }
    }

    //主要针对回复的数据进行操作
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveInfoMessage(receiveInfo: ReceiveInfo) {
        val strMac = receiveInfo.strMac
        val iCode = receiveInfo.iCode //iCode 1设置返回 2查询返回
        val blParam = receiveInfo.blParam
        val strParam = receiveInfo.strParam
        // A code of -1 is handled before the MAC and visibility check, so it updates the area text
        // for receiveInfo.key even while the page is paused.
        if (iCode == -1) {
            val peakArray = findViewById<Drag2View>(R.id.drag_view).getPeakArray(receiveInfo.key)
            // The scale here uses height, not measuredHeight. getCoordinateFiltration then turns
            // the hex back into x1, y1, x2, y2 in module units.
            val areaHex = deviceState.getSingleCoordinateFiltrationStringToView(
                peakArray,
                8000 / findViewById<Drag2View>(R.id.drag_view).height,
                findViewById<Drag2View>(R.id.drag_view).origin
            )
            val area = deviceState.getCoordinateFiltration(areaHex)
            // x keeps its sign and adds the same 0.1 as initData.
            val x1 = area[0] / 1000.0 + 0.1

            // The width is (x2 - x1) / 1000, also for an area on both sides of the radar.
            val width = (area[2] - area[0]) / 1000.0
            // Example: area = [-1500, 2000, 500, 3500] gives x -1.4, y 2.0, width 2.0 and height
            // 1.5. y and height are shown as absolute values, but width keeps its sign.
            val strText = "(x:${DecimalFormat("0.0").format(x1)}m" +
                    ",y:${DecimalFormat("0.0").format(Math.abs(area[1]) / 1000.0)}m" +
                    ",${getString(R.string.width)}${DecimalFormat("0.0").format(width)}m,${getString(R.string.height)}${
                        DecimalFormat("0.0")
                            .format(
                                Math.abs(
                                    (area[3] - area[1]) / 1000.0
                                ))
                    }m)"

            if (receiveInfo.key == 1) {
                // Both literals assume the width and height strings render as "w:" and "h:". Only
                // then does an all-zero area show as the placeholder.
                if (strText == "(x:0.1m,y:0.0m,w:0.0m,h:0.0m)" || strText == "(x:0m,y:0m,w:0m,h:0m)") {
                    findViewById<TextView>(R.id.area_text_1).text = "(x:0m,y:0m,w:0m,h:0m)"
                } else {
                    findViewById<TextView>(R.id.area_text_1).text = strText
                }
            } else if (receiveInfo.key == 2) {
                if (strText == "(x:0.1m,y:0.0m,w:0.0m,h:0.0m)" || strText == "(x:0m,y:0m,w:0m,h:0m)") {
                    findViewById<TextView>(R.id.area_text_2).text = "(x:0m,y:0m,w:0m,h:0m)"
                } else {
                    findViewById<TextView>(R.id.area_text_2).text = strText
                }
            } else if (receiveInfo.key == 3) {
                if (strText == "(x:0.1m,y:0.0m,w:0.0m,h:0.0m)" || strText == "(x:0m,y:0m,w:0m,h:0m)") {
                    findViewById<TextView>(R.id.area_text_3).text = "(x:0m,y:0m,w:0m,h:0m)"
                } else {
                    findViewById<TextView>(R.id.area_text_3).text = strText
                }
            }
        }
        // MAC comparison ignores case. Replies for other devices, or arriving while the page is
        // paused, fall through untouched.
        if (strMac.equals(strNowDevMac, true) && isShowTask) {
            if (iCode == 1) {
                // A failed set reply shows the parameter with the failure text and stops, so the
                // pending frame is not sent.
                if (!blParam) {
                    showToast(strParam + getString(R.string.shezhi_shibai))
                    return
                }
                if (strParam.equals("FF01", true)) {
                    // An empty pending frame means nothing was queued through sendSetValue yet, so
                    // nothing is sent.
                    if (!strWillSendData.equals("", true))
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strWillSendData)
                    // Only this exact pending frame also opens the loading dialog with the
                    // R.string.zhengzai_chongqi message.
                    if (strWillSendData.equals("FDFCFBFA0200A30004030201", true)) {
                        loadingDialog.showAndMsg(getString(R.string.zhengzai_chongqi))
                    }
                } else if (strParam.equals("FE01", true)) {
                    //无需处理
                } else if (strParam.equals("C201", true)) {
                    Log.e(TAG, "收到设置区域过滤设置的回复: ")
                    showToast(getString(R.string.shezhi_chenggong))
                    BLEListActivity.getInstance().sendDataByMAC(
                        strNowDevMac,
                        "FDFCFBFA0200FE0004030201"
                    )
                }
            } else if (iCode == 2) {
                if (strParam.equals("C101", true)) {
                    // Clearing first keeps the group from holding two checks while the stored mode
                    // is applied. A filtrationMode outside 0–2 leaves nothing checked.
                    findViewById<RadioGroup>(R.id.radioGroup).clearCheck()
                    Log.e(TAG, "收到查询当前的区域过滤配置的回复: ")
                    when (deviceState.filtrationMode) {
                        0 -> findViewById<RadioButton>(R.id.radioButton_1).isChecked = true
                        1 -> findViewById<RadioButton>(R.id.radioButton_2).isChecked = true
                        2 -> findViewById<RadioButton>(R.id.radioButton_3).isChecked = true
                    }
                    // Called after the radio state is set, so the rectangles shown match the mode
                    // just loaded from deviceState.
                    initData()
                }
                // Sent after every query reply, not only after C101.
                BLEListActivity.getInstance().sendDataByMAC(
                    strNowDevMac,
                    "FDFCFBFA0200FE0004030201"
                )
            }
        }
    }

    /**
     * Rebuilds all three areas from deviceState.coordinateFiltrationMap, whose values are read as
     * x1, y1, x2, y2 in module units. The existing rectangles are removed first, so calling this
     * twice does not add duplicates.
     */
    private fun initData() {
        findViewById<Drag2View>(R.id.drag_view).onDeleteMoveLayout()

        // Before layout, pixels cannot be computed. A query is queued instead, and its C101 reply
        // calls this method again once the view may be measured.
        if (findViewById<Drag2View>(R.id.drag_view).measuredHeight == 0 ||
            findViewById<Drag2View>(R.id.drag_view).origin == 0
        ){
            sendSetValue("FDFCFBFA0200C10004030201")
            return
        }

        val coordinateFiltrationMap = deviceState.coordinateFiltrationMap
        // Missing areas count as 0. The extra 0.1 makes an all-zero area format as x 0.1, which is
        // why the placeholder check compares against "x:0.1m".
        // x keeps its sign: -1500 gives -1.5 + 0.1 = -1.4.
        val area1X = (coordinateFiltrationMap[1]?.get(0) ?: 0) / 1000.0 + 0.1
        val area2X = (coordinateFiltrationMap[2]?.get(0) ?: 0)  / 1000.0 + 0.1
        val area3X = (coordinateFiltrationMap[3]?.get(0) ?: 0) / 1000.0 + 0.1
        // Unlike the reply path, width and height both use absolute differences here. For [0,
        // 1000, 2000, 2500] the text is x 0.1, y 1.0, width 2.0, height 1.5.
        val area_text_1 = "(x:${DecimalFormat("0.0").format(area1X)}m,y:${
            DecimalFormat("0.0").format(Math.abs(coordinateFiltrationMap[1]?.get(1) ?: 0) / 1000.0)
        }m,${getString(R.string.width)}${
            DecimalFormat("0.0").format(Math.abs(((coordinateFiltrationMap[1]?.get(2) ?: 0)  - (coordinateFiltrationMap[1]?.get(0) ?: 0))/ 1000.0))}m,${getString(R.string.height)}${
            DecimalFormat("0.0").format(Math.abs(((coordinateFiltrationMap[1]?.get(3) ?: 0) - (coordinateFiltrationMap[1]?.get(1) ?: 0))/ 1000.0))}m)"
        val area_text_2 = "(x:${DecimalFormat("0.0").format(area2X)}m,y:${
            DecimalFormat("0.0").format(Math.abs(coordinateFiltrationMap[2]?.get(1) ?: 0) / 1000.0)
        }m,${getString(R.string.width)}${DecimalFormat("0.0")
            .format(Math.abs(((coordinateFiltrationMap[2]?.get(2) ?: 0) - (coordinateFiltrationMap[2]?.get(0) ?: 0))/ 1000.0))}m,${getString(R.string.height)}${
            DecimalFormat("0.0").format(Math.abs(((coordinateFiltrationMap[2]?.get(3) ?: 0) - (coordinateFiltrationMap[2]?.get(1) ?: 0))/ 1000.0))}m)"
        val area_text_3 = "(x:${DecimalFormat("0.0").format(area3X)}m,y:${
            DecimalFormat("0.0").format(Math.abs(coordinateFiltrationMap[3]?.get(1) ?: 0) / 1000.0)
        }m,${getString(R.string.width)}${DecimalFormat("0.0")
            .format(Math.abs(((coordinateFiltrationMap[3]?.get(2) ?: 0) - (coordinateFiltrationMap[3]?.get(0) ?: 0))/ 1000.0))}m,${getString(R.string.height)}${
            DecimalFormat("0.0").format(Math.abs(((coordinateFiltrationMap[3]?.get(3) ?: 0) - (coordinateFiltrationMap[3]?.get(1) ?: 0))/ 1000.0))}m)"
        // A placeholder area unchecks its switch and draws nothing. Any other value checks the
        // switch and draws the rectangle.
        if (area_text_1 == "(x:0.1m,y:0.0m,w:0.0m,h:0.0m)" || area_text_1 == "(x:0m,y:0m,w:0m,h:0m)") {
            findViewById<TextView>(R.id.area_text_1).text = "(x:0m,y:0m,w:0m,h:0m)"
            findViewById<MySwitch>(R.id.area_switch_1).isChecked = false
        } else {
            findViewById<TextView>(R.id.area_text_1).text = area_text_1
            findViewById<MySwitch>(R.id.area_switch_1).isChecked = true
            // The map lookup can still be null here when the area text differs from the
            // placeholders only because of the width or height labels. In that case no rectangle
            // is drawn.
            coordinateFiltrationMap[1]?.let {
                addDragView(it, 1)
            }
        }

        if (area_text_2 == "(x:0.1m,y:0.0m,w:0.0m,h:0.0m)" || area_text_2 == "(x:0m,y:0m,w:0m,h:0m)") {
            findViewById<TextView>(R.id.area_text_2).text = "(x:0m,y:0m,w:0m,h:0m)"
            findViewById<MySwitch>(R.id.area_switch_2).isChecked = false
        } else {
            findViewById<TextView>(R.id.area_text_2).text = area_text_2
            findViewById<MySwitch>(R.id.area_switch_2).isChecked = true
            coordinateFiltrationMap[2]?.let {
                addDragView(it, 2)
            }
        }

        if (area_text_3 == "(x:0.1m,y:0.0m,w:0.0m,h:0.0m)" || area_text_3 == "(x:0m,y:0m,w:0m,h:0m)") {
            findViewById<TextView>(R.id.area_text_3).text = "(x:0m,y:0m,w:0m,h:0m)"
            findViewById<MySwitch>(R.id.area_switch_3).isChecked = false
        } else {
            findViewById<TextView>(R.id.area_text_3).text = area_text_3
            findViewById<MySwitch>(R.id.area_switch_3).isChecked = true
            coordinateFiltrationMap[3]?.let {
                addDragView(it, 3)
            }
        }
    }

    /**
     * Converts module coordinates to pixels: x is divided by the scale and offset by origin, and y
     * is divided and made positive. With a scale of 10 and origin 300, area[0] = -1500 becomes -150
     * + 300 = 150.
     */
    private fun addDragView(area: IntArray, key: Int) {
        // Integer division truncates toward zero, so with a scale of 10 an x of 1505 becomes 150
        // pixels before origin is added. y values are made positive after dividing.
        findViewById<Drag2View>(R.id.drag_view).addDragView(R.layout.my_self_view,
            (area[0]/(8000/findViewById<Drag2View>(R.id.drag_view).measuredHeight)+findViewById<Drag2View>(R.id.drag_view).origin),
            Math.abs(area[1]/(8000/findViewById<Drag2View>(R.id.drag_view).measuredHeight)),

            (area[2]/(8000/findViewById<Drag2View>(R.id.drag_view).measuredHeight)+findViewById<Drag2View>(R.id.drag_view).origin),

            Math.abs(area[3]/(8000/findViewById<Drag2View>(R.id.drag_view).measuredHeight)),
            false, false,  key, true)
        Log.e(TAG, "addDragView1: ")
    }

    /**
     * Sends the fixed lead frame now. The real frame waits in strWillSendData until the FF01 set
     * reply, so calling this twice before a reply keeps only the last frame.
     */
    private fun sendSetValue(strWillSend: String) {
        strWillSendData = strWillSend
        BLEListActivity.getInstance().sendDataByMAC(
            strNowDevMac,
            "FDFCFBFA0400FF00010004030201"
        )
    }

    override fun moveCallback(key: Int) {

    }

    override fun onResume() {
        super.onResume()
        // Set before the query so its reply passes the isShowTask check.
        isShowTask = true
        // Queues a query on every resume. The C101 reply then reselects the mode and redraws the
        // areas.
        sendSetValue("FDFCFBFA0200C10004030201")
    }

    override fun onPause() {
        super.onPause()
        // After this, set and query replies are ignored until the next onResume.
        isShowTask = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so no further events reach this activity after
        // it is destroyed.
        EventBus.getDefault().unregister(this)
    }
}
