/*
 * Counts down the lock-out shown after a failed access code, then returns the screen to
 * access-code entry. onTick writes the remaining seconds into the activity's error_timer text.
 * onFinish clears the code field and the fragment's accessCode, cancels the fragment's timers,
 * re-enables the green Verify button, restarts the fragment's countDownTimer and hides the error.
 * All of this work goes through the fragment held by the ShowAccessCodeFailedRunnable passed in.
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

internal class AccessCodeFailedTimer(private val outer: ShowAccessCodeFailedRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    @SuppressLint("SetTextI18n")
    override fun onTick(millisUntilFinished: Long) {
        // Whole seconds come from integer division and are padded to two digits, so 9,500 ms gives
        // "09". The minutes part is always written as 00.
        val seconds = String.format("%02d", millisUntilFinished / 1000)
        outer.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $seconds"
    }

    override fun onFinish() {
        outer.fragment.view!!.findViewById<EditText>(R.id.access_code).requestFocus()
        outer.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        outer.fragment.view!!.findViewById<EditText>(R.id.access_code).text.clear()

        outer.fragment.accessCode = ""

        outer.fragment.cancelTimers()
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitAccessCode).text = "Verify"
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitAccessCode).background = outer.fragment.resources.getDrawable(R.drawable.button_border_green,null)
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitAccessCode).isEnabled = true

        outer.fragment.countDownTimer?.start()

        (outer.fragment.activity!! as MainActivity).hideError()
        // The back button is shown and wired to setUI only when loginCount is above 1. A count of
        // 0 or 1 leaves it as it was.
        if (outer.fragment.loginCount > 1) {
            (outer.fragment.activity!! as MainActivity).showBackBtn()
            outer.fragment.activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
                outer.fragment.setUI()
            }
        }
    }
}
