/*
 * Shows a countdown in error_timer. When it runs out, it stops paymentList's timers, logs a
 * payment error event and leaves the payment flow for SetupFragment.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger

class NetworkErrorTimer(private val owner: NetworkErrorCallback,millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops the fraction, so 12900 ms left shows as 12.
        val second = String.format("%02d", millisUntilFinished / 1000)

        owner.paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.text =
            "Resetting in  00: $second"
    }

    override fun onFinish() {
        // Finish does nothing when the fragment has no activity, because the cast and context!!
        // below need one.
        if (owner.paymentList.activity != null) {
            owner.paymentList.cancelTimers()
            EventLogger.addEvent(owner.paymentList.context!!,
                Event.PAYMENT_ERROR,
                HashMap()
            )
            (owner.paymentList.activity as MainActivity).changeFragment(
                SetupFragment(),
                true,
                false,
                false
            )
        }
    }
}
