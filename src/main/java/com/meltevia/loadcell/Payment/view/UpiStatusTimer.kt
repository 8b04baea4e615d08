package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.R
import org.json.JSONObject

/**
 * The UPI QR countdown (timeout ms long): shows the seconds left, polls the payment status every
 * 10 s while it runs and once more when it ends. It stops itself once the screen's view is gone.
 */
class UpiStatusTimer(private val fragment: UpiFragment, private val timeout: Long, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        val timerText = fragment.view?.findViewById<TextView>(R.id.paytm_timer_text) ?: return cancel()
        timerText.text = (millisUntilFinished / 1000).toString() + " sec left"
        //Request status every 10 seconds
        if (millisUntilFinished / 1000 > 0 && (millisUntilFinished / 1000) % 10 == 0L) {
            fragment.paymentModel.getPaymentStatus("phonepe", JSONObject())
        }
    }

    override fun onFinish() {
        // From here on, a status that is not success is shown as an error.
        fragment.status_timer = 1
        val timerText = fragment.view?.findViewById<TextView>(R.id.paytm_timer_text) ?: return
        timerText.text = "Checking Payment Status"
        fragment.paymentModel.getPaymentStatus("phonepe", JSONObject())
    }
}
