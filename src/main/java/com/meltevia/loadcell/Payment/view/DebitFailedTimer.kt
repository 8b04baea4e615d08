/*
 * Counts down on the error screen, writing the remaining seconds into error_timer on each tick. On
 * finish it stops paymentList's timers, hides the error, shows the toolbar again and calls
 * setUpPayment to set up the payment once more.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class DebitFailedTimer(private val owner : DebitFailedCallback, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Whole seconds, zero padded: 9500 ms left shows as 09.
        val second = String.format("%02d", millisUntilFinished / 1000)

        owner.paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.text =
            "Resetting in  00: $second"
    }

    override fun onFinish() {
        owner.paymentList.cancelTimers()
        (owner.paymentList.activity as MainActivity).hideError()
        owner.paymentList.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        owner.paymentList.setUpPayment()
    }

}
