/*
 * Puts the screen into the vend-success state: hides the order-id, in-progress, failure and error
 * views, shows the success view, and after five seconds runs VendSuccessResetRunnable. Every
 * lookup goes through fragment.activity!!, so the fragment must be attached when this runs.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import com.meltevia.loadcell.R

internal class VendSuccessRunnable(val fragment: MobileFragment) : Runnable {
    override fun run() {
        val orderIdWrap = fragment.activity!!.findViewById<View>(R.id.dunzo_order_id_wrap)
        orderIdWrap.visibility = View.GONE

        // Vending in progress
        val vendingInProgress =
            fragment.activity!!.findViewById<View>(R.id.vending_in_progress)
        vendingInProgress.visibility = View.GONE

        // Vending complete
        val vendSuccess = fragment.activity!!.findViewById<View>(R.id.vend_success)
        vendSuccess.visibility = View.VISIBLE

        // Error
        val vendFail = fragment.activity!!.findViewById<View>(R.id.vend_fail)
        vendFail.visibility = View.GONE
        val errorView = fragment.activity!!.findViewById<View>(R.id.error_view)
        errorView.visibility = View.GONE
        // Handler() takes the current thread's Looper, so run must execute on a Looper thread such
        // as the main thread.
        Handler().postDelayed(VendSuccessResetRunnable(this), 5000)
    }

}
