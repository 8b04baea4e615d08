/*
 * When the page times out, the preferences are reset and a fresh MobileFragment replaces the
 * screen. If an order status was awaited, TIMEOUT_ORDER_STATUS is logged and the flag cleared
 * first. Any exception, such as a detached fragment failing on context!!, is swallowed.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.CountDownTimer

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger

class MobilePageTimer(private val fragment: MobileFragment, private val time: Int, duration: Long, interval: Long): CountDownTimer(duration, interval) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        try {
            if(fragment.timerforOrderStatus) {
                EventLogger.addEvent(fragment.context!!, Event.TIMEOUT_ORDER_STATUS, HashMap())
                fragment.timerforOrderStatus = false
            }
            fragment.resetPreferences()
            (fragment.activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
        }
        catch (e: Exception) {

        }
    }
}
