/*
 * Nothing happens on ticks. When the countdown runs out, a door-opening error is shown on the UI
 * thread.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.CountDownTimer

class DoorTimer(private val fragment: MobileFragment, private val time: Int, duration: Long, interval: Long): CountDownTimer(duration, interval) {
    override fun onTick(millisLeft: Long) {}
    override fun onFinish() {
        fragment.activity?.runOnUiThread {
            fragment.showDoorError("Sorry unable to open doors \nTry again later")
        }
    }
}
