/*
 * Stops the fragment's timer, then acts on the invoice reply. With dunzo_spiral set in tab_config,
 * an order_status of "Completed" in any letter case shows vend success, and anything else shows
 * vend failure. Otherwise invoice_error is hidden and the bill is shown, and the thank-you page
 * follows on OK or after 5 s.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import com.meltevia.loadcell.R

import org.json.JSONObject

class InvoiceOrderRunnable(private val fragment: MobileFragment, private val res: JSONObject): Runnable {
    override fun run() {
        fragment.stopTimer()
        if(fragment.tab_config.optBoolean("dunzo_spiral")){
            if(res.optString("order_status").equals("Completed", true)){
                fragment.vendSuccessView()
            }
            else{
                fragment.vendFailureView()
            }
        }
        else{
            fragment.activity!!.findViewById<RelativeLayout>(R.id.invoice_error).visibility = View.GONE
            fragment.activity!!.findViewById<RelativeLayout>(R.id.bill_wrap).visibility = View.VISIBLE
            fragment.activity!!.findViewById<Button>(R.id.bill_ok_btn).setOnClickListener{
                fragment.showThankyouPage()
            }
            Handler().postDelayed({
                fragment.showThankyouPage()
            }, 5000)
        }
    }
}
