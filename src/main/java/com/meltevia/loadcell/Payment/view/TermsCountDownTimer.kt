package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.support.v7.app.AlertDialog

/**
 * Cancels the given dialog when the countdown ends; ticks do nothing.
 */
class TermsCountDownTimer(val di: AlertDialog, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        di!!.cancel()
    }

    override fun onTick(millisUntilFinished: Long) {

    }
}
