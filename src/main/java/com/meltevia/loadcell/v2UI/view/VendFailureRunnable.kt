/*
 * Switches the host activity to the vend-failure panel by hiding the other status panels, then
 * reloads the fragment five seconds later.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import android.widget.RelativeLayout

import com.meltevia.loadcell.R

class VendFailureRunnable(private val fragment: MobileFragment): Runnable {
    override fun run() {
        // Must run while the fragment is attached, since each activity!! throws otherwise.
        fragment.activity!!.findViewById<RelativeLayout>(R.id.dunzo_order_id_wrap).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.vending_in_progress).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.vend_success).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.vend_fail).visibility = View.VISIBLE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.error_view).visibility = View.GONE
        // The no-argument Handler posts to the calling thread's looper.
        Handler().postDelayed( {
            fragment.reloadFragment()
        }, 5000)
    }
}
