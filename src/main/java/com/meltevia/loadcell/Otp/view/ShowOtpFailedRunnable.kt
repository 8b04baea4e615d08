package com.meltevia.loadcell.Otp.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows a failed phone login in the activity's error panel; OtpFailedTimer then counts down and
 * resets phone and access-code entry.
 */
internal class ShowOtpFailedRunnable(val fragment: OtpPhoneFragment, private val userDisabled: Boolean): Runnable {
    override fun run() {
        // Stops the verify countdown and the page timers before timedOutTimer is replaced.
        fragment.cancelTimers()
        (fragment.activity!! as MainActivity).showError()

        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text =
            if (userDisabled) "Your account is disabled.\nPlease contact support" else "Unable to verify your mobile number.\nPlease try again"
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE

        fragment.timedOutTimer = OtpFailedTimer(this, 10000, 1000).start()
    }
}
