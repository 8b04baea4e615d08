/*
 * Drives the UPI payment countdown. Each tick shows the seconds left and, on whole multiples of
 * ten, asks paymentModel for the phonepe status. When the countdown finishes, status_timer is set
 * to 1, the checking text is shown and one last status request is sent.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.R
import org.json.JSONObject

/**
 * Counts down on screen and polls the payment status while the countdown runs. It stops itself once
 * the screen's view is gone.
 */
class UpiStatusTimer(private val fragment: UpiFragment, private val timeout: Long, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // A detached screen ends the countdown here, and after cancel neither later ticks nor
        // onFinish run.
        if (fragment.view == null) return cancel()
        if (fragment.requireView().findViewById<TextView?>(R.id.paytm_timer_text) != null) {
            fragment.requireView().findViewById<TextView>(R.id.paytm_timer_text).text = (millisUntilFinished / 1000).toString() + " sec left"
            //Request status every 10 seconds
            if ((millisUntilFinished / 1000) > 0 && ((millisUntilFinished / 1000) % 10 == 0L)) {
                // Seconds are whole-divided, so 30999 ms left gives 30 and sends a request. Zero
                // is skipped because onFinish sends the last request.
                fragment.paymentModel.getPaymentStatus("phonepe", JSONObject())
            }
        }
    }

    override fun onFinish() {
        fragment.status_timer = 1
        if (fragment.view != null && fragment.requireView().findViewById<TextView?>(R.id.paytm_timer_text) != null) {
            fragment.requireView().findViewById<TextView>(R.id.paytm_timer_text).text = "Checking Payment Status"
                fragment.paymentModel.getPaymentStatus("phonepe", JSONObject())
        }
    }
}
