package com.meltevia.loadcell.Door.view

import android.os.CountDownTimer

/**
 * No door picked and opened in time: leaves as the back button does.
 */
class PageTimeoutTimer(private val fragment: DoorOpenFragment, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        if (fragment.activity != null) BackButtonClickListener(fragment).onClick(null)
    }
}
