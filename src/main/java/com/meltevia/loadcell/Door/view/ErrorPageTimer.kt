package com.meltevia.loadcell.Door.view

import android.os.CountDownTimer
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Counts down the door error page. Then, for page 2 ("proceed with next door"), the failed door is
 * given up and checkDoor opens the next picked one, or moves to billing; any other page goes to
 * billing at once.
 */
class ErrorPageTimer(private val fragment: DoorOpenFragment, private val page: Int, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val seconds = String.format("%02d", millisUntilFinished / 1000)
        fragment.view?.findViewById<TextView>(R.id.door_timer)?.text = "00: $seconds"
    }

    override fun onFinish() {
        val view = fragment.view ?: return
        view.findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.GONE
        view.findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.VISIBLE
        fragment.activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.VISIBLE
        if (page == 2) {
            fragment.checked[fragment.door_id] = "closed"
            fragment.doorClosedCount++
            fragment.openDoorcount = 0
            fragment.checkDoor()
        } else {
            (fragment.activity as MainActivity?)?.changeFragment(ItemBillingFragment(), false, false, false)
        }
    }
}
