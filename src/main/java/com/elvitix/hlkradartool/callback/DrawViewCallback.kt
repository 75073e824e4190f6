/*
 * A one-method listener that reports a move with an Int key.
 */
package com.elvitix.hlkradartool.callback

interface DrawViewCallback {
    fun moveCallback(key: Int)
}
