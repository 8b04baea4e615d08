/*
 * Counts down the payment error screen, writing the remaining seconds into the activity's
 * error_timer view on each tick and calling MainActivity.hideError when time runs out.
 */
package com.meltevia.loadcell.product.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class PaymentErrorTimer(private val handler : PaymentGatewayErrorHandler,
                         millisInFuture: Long,
                         countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Gives whole seconds, zero-padded: 45300 ms left gives "45", which is shown as "00:45".
        val seconds = String.format("%02d", millisUntilFinished / 1000)
        handler.fragment.activity?.let {
            val error_timer = it.findViewById<TextView>(R.id.error_timer)
            error_timer?.let { error_timer ->
                error_timer.text = "Resetting in " +
                        " 00:" + seconds
            }

        }

    }


    override fun onFinish() {
        (handler.fragment.activity!! as MainActivity).hideError()
    }

}
