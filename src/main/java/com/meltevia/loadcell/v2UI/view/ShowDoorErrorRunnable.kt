/*
 * Shows msg in the door panel in place of the tick and door text, then reloads the fragment after
 * 5 s. Handler() binds to the calling thread's looper, so this must run on a looper thread such as
 * the UI thread.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.R

class ShowDoorErrorRunnable(private val fragment: MobileFragment, private val msg: String): Runnable {
    override fun run() {
        fragment.activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.VISIBLE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.tick_wrap).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.door_txt_wrap).visibility = View.GONE
        fragment.activity!!.findViewById<TextView>(R.id.door_error_text).visibility = View.VISIBLE
        fragment.activity!!.findViewById<TextView>(R.id.door_error_text).text = msg
        Handler().postDelayed({
            fragment.reloadFragment()
        }, 5000)
    }
}
