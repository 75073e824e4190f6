package com.elvitix.hlkradartool.data

/**
 * One event on EventBus. iCode 1 is a set reply, 2 a query reply, -1 an area moved on screen (key 1
 * to 3). blParam is true when the reply's status is done, strParam is the reply word, e.g. "C101".
 */
class ReceiveInfo(
    val strMac: String = "",
    val iCode: Int = 0,
    val blParam: Boolean = false,
    val strParam: String = "",
    val key: Int = 0
)
