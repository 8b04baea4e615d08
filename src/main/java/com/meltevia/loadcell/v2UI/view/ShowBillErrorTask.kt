/*
 * Hides the bill, shows the invoice error panel and hides the loading text. BillErrorResetRunnable
 * then reloads the fragment 5 s later.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.R

class ShowBillErrorTask(val fragment: MobileFragment, private val msg: String): Runnable {
    override fun run() {
        fragment.activity!!.findViewById<RelativeLayout>(R.id.bill_wrap).visibility = View.GONE
        fragment.activity!!.findViewById<RelativeLayout>(R.id.invoice_error).visibility = View.VISIBLE
        fragment.activity!!.findViewById<TextView>(R.id.invoice_failed_error_txt).visibility = View.VISIBLE
        // An empty msg keeps the text the view already has.
        if(msg != "") fragment.activity!!.findViewById<TextView>(R.id.invoice_failed_error_txt).text = msg
        fragment.activity!!.findViewById<TextView>(R.id.invoice_loading).visibility = View.GONE
        Handler().postDelayed(BillErrorResetRunnable(this), 5000)
    }
}
