package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class ErrorCountDownTimer(
    private val fragment: SettingsDoorFragment,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // The seconds are floored and zero-padded, e.g. 9,500 ms gives "00:09 sec left". The
        // minutes are always written as 00.
        val timeWithoutZero = String.format("%02d", millisUntilFinished / 1000)
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$timeWithoutZero sec left"
    }

    override fun onFinish() {
        // The activity is null once the fragment is detached. Then no fresh fragment is started.
        if (fragment.activity != null) {
            (fragment.activity as MainActivity).changeFragment(SettingsDoorFragment(), true, false, false)
        }
    }
}
