/*
 * Returns to order id entry after an error. Of the vend and error panels, only dunzo_order_id_wrap
 * stays visible. The OK button is re-enabled with its circle background and errorText is shown.
 * OrderIdErrorResetTask gets this runnable and runs 5 s later.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.R

class OrderIdErrorRunnable(val fragment: MobileFragment, val errorText: String) : Runnable {
    override fun run()
    {
        fragment.activity!!.findViewById<RelativeLayout>(R.id.dunzo_order_id_wrap).visibility = View.VISIBLE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.vending_in_progress).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.vend_success).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.vend_fail).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.error_view).visibility = View.GONE
        fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).setBackgroundResource(R.drawable.tm_ok_circle)
        fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).isEnabled = true
        fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).isClickable = true
        // An empty errorText still replaces the old text below, but the view keeps its current
        // visibility.
        if (errorText.isNotEmpty()) {
            fragment.view!!.findViewById<TextView>(R.id.dunzo_error_text).visibility = View.VISIBLE
        }
        fragment.view!!.findViewById<TextView>(R.id.dunzo_error_text).text = errorText
        // Clear the error and input again after five seconds
        Handler().postDelayed(OrderIdErrorResetTask(this), (1000*5).toLong())
    }
}
