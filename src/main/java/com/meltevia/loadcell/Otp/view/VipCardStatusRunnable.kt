/*
 * Shows the result of a VIP card check in the activity's error overlay. After a short dot
 * animation, it either moves on to door opening or restarts scanning. run cancels the fragment's
 * timers, shows message with a tick or a failure image, and starts a 3-second CountDownTimer
 * stored as fragment.timedOutTimer. On success, its onFinish opens DoorOpenFragment once, guarded
 * by the dooropenloaded preference. On failure, it calls fragment.reset() and then
 * fragment.pollScanCard().
 */
package com.meltevia.loadcell.Otp.view

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class VipCardStatusRunnable(private val fragment: OtpPhoneFragment, private val message: String, private val status: Boolean): Runnable {
    override fun run() {
        fragment.cancelTimers()
        (fragment.activity!! as MainActivity).showError()

        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.visibility = View.VISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text = message

        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE

        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE

        if (status) {
            fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background = fragment.resources.getDrawable(R.drawable.tick3,null)
        } else {
            fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background = fragment.resources.getDrawable(R.drawable.empty_verification_failed,null)
        }

        // 3000 ms with 1000 ms ticks gives about three ticks before onFinish.
        fragment.timedOutTimer =  object : CountDownTimer(3000, 1000) {
            // Cycles through 0, 1 and 2, so successive ticks show ".", ".." and "..." and then
            // start over.
            var dotCount = 0

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // The !! throws if the activity or the error_timer view is gone when a tick
                // arrives.
                fragment.activity?.findViewById<TextView>(R.id.error_timer)!!.textSize = fragment.resources.getDimension(R.dimen._20ssp)
                when (dotCount) {
                    0 -> {
                        dotCount = 1
                        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "."
                    }
                    1 -> {
                        dotCount = 2
                        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = ".."
                    }
                    2 -> {
                        dotCount = 0
                        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "..."
                    }
                }
            }

            override fun onFinish() {
                // Success
                if (status) {
                    fragment.cancelTimers()

                    if (fragment.activity != null && !fragment.sp.getBoolean("dooropenloaded")) {
                        // The flag is set before changeFragment, so a later success finds it true
                        // and does not push DoorOpenFragment a second time.
                        fragment.sp.addBoolean("dooropenloaded", true)
                        (fragment.activity!! as MainActivity).changeFragment(DoorOpenFragment(), false, false, false)
                    }
                } else {
                    fragment.reset()
                    fragment.pollScanCard()
                }
            }
        }.start()
    }
}
