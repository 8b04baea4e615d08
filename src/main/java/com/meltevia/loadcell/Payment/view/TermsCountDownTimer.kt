/*
 * Counts down and cancels the given dialog when time runs out; ticks do nothing, so only the
 * expiry matters.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.support.v7.app.AlertDialog

class TermsCountDownTimer(val dialog: AlertDialog, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        dialog!!.cancel()
    }

    override fun onTick(millisUntilFinished: Long) {

    }
}
