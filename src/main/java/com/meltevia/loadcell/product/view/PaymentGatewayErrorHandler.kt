package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows "Error Initiating Payment" on the error page; PaymentErrorTimer returns to the cart 10 s
 * later, and the cart's idle timer runs again meanwhile.
 */
class PaymentGatewayErrorHandler(val fragment: CartFragment) : Runnable {
    override fun run() {
        val activity = fragment.activity as MainActivity? ?: return
        activity.showError()
        activity.findViewById<TextView>(R.id.error_text1).text = "Error Initiating Payment"
        activity.findViewById<Button>(R.id.error_tryagain).visibility = View.GONE
        fragment.errorTimer?.cancel()
        fragment.errorTimer = PaymentErrorTimer(this, 10000, 1000).start()
        fragment.countDownTimer?.start()
    }
}
