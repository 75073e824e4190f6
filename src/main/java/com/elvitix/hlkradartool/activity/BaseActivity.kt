/*
 * A base for the screens that sets mContext in onCreate and supplies a toast helper and a loading
 * dialog.
 */
package com.elvitix.hlkradartool.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast

open class BaseActivity : Activity() {
    /**
     * Set only in onCreate, so reading it earlier throws.
     */
    lateinit var mContext: Context
    /**
     * Built on first use, giving one dialog per activity.
     */
    val loadingDialog by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    class LoadingDialog(context: Context) : ProgressDialog(context) {
        fun showAndMsg(msg: String) {
            setMessage(msg)
            show()
        }
    }
}
