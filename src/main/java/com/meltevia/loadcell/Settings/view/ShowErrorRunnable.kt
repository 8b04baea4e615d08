package com.meltevia.loadcell.Settings.view

import android.widget.Toast

class ShowErrorRunnable(
    val refillOtp: RefillOtp,
    private val msg: String,
    val errorCode: Int
) : Runnable {

    // Shows the message and starts the countdown that resets the refill flow
    override fun run() {
        Toast.makeText(refillOtp.activity!!, msg, Toast.LENGTH_LONG).show()
        refillOtp.errorTimer = ErrorCountDownTimer(this, 10000, 1000).start()
    }
}
