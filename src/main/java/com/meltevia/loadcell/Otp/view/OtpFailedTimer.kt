/*
 * Counts down the lock-out shown after a failed one-time-password attempt, then returns the screen
 * to phone entry. onTick writes the remaining seconds into the activity's error_timer text.
 * onFinish focuses and clears both the phone and access-code fields and empties the fragment's
 * phone and accessCode. It also cancels the fragment's timers, re-enables the green Verify button
 * on submitPhoneNo, restarts countDownTimer and hides the error. It reads and writes the fragment
 * through the ShowOtpFailedRunnable it is given.
 */
package com.meltevia.loadcell.Otp.view

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class OtpFailedTimer(private val outer: ShowOtpFailedRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    @SuppressLint("SetTextI18n")
    override fun onTick(millisUntilFinished: Long) {
        // For example, 12,800 ms left gives 12, shown as "Resetting in 00: 12".
        val seconds = String.format("%02d", millisUntilFinished / 1000)
        outer.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $seconds"
    }

    override fun onFinish() {
        // Because of the !! calls, onFinish throws if the fragment has lost its view or activity
        // before the timer ends.
        outer.fragment.view!!.findViewById<EditText>(R.id.phoneNo).requestFocus()
        outer.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        outer.fragment.view!!.findViewById<EditText>(R.id.phoneNo).text.clear()
        outer.fragment.view!!.findViewById<EditText>(R.id.access_code).text.clear()

        outer.fragment.phone = ""
        outer.fragment.accessCode = ""

        outer.fragment.cancelTimers()
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo)?.text = "Verify"
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo)?.background = outer.fragment.resources.getDrawable(R.drawable.button_border_green,null)
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo)?.isEnabled = true

        outer.fragment.countDownTimer?.start()

        (outer.fragment.activity!! as MainActivity).hideError()
        if (outer.fragment.loginCount > 1) {
            (outer.fragment.activity!! as MainActivity).showBackBtn()
            outer.fragment.activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
                outer.fragment.setUI()
            }
        }
    }
}
