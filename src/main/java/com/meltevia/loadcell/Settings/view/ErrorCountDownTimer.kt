package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment

class ErrorCountDownTimer(
    private val runnable: ShowErrorRunnable,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val ss = String.format("%02d", millisUntilFinished / 1000)
        val sec = ss
        runnable.refillOtp.activity?.findViewById<TextView>(R.id.error_timer)?.text =
            "Resetting in 00: $sec"
    }

    override fun onFinish() {
        runnable.refillOtp.sp.addString(
            "refill_agent_phone",
            ""
        )
        runnable.refillOtp.resendEnableTimer?.cancel()
        if (runnable.errorCode == 1) {
            (runnable.refillOtp.activity!! as MainActivity).changeFragment(
                SetupFragment(),
                true,
                false,
                false
            )
        } else {
            (runnable.refillOtp.activity!! as MainActivity).changeFragment(
                RefillPhoneFragment(),
                true,
                false,
                false
            )
        }
    }
}
