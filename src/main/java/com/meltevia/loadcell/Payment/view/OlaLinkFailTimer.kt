/*
 * Counts down in error_timer like the other error timers, but with no space after the colon. When
 * the countdown ends it calls paymentList.openPayment instead of leaving the screen.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.R

class OlaLinkFailTimer(private val owner : OlaLinkFailCallback, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        val second = String.format("%02d", millisUntilFinished / 1000)

        owner.paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.text =
            "Resetting in  00:$second"
    }

    override fun onFinish() {
        owner.paymentList.openPayment()
    }
}
