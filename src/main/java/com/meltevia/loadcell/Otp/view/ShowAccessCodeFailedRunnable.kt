package com.meltevia.loadcell.Otp.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows a rejected access code in the activity's error panel; AccessCodeFailedTimer then counts
 * down and resets access-code entry.
 */
internal class ShowAccessCodeFailedRunnable(val fragment: OtpPhoneFragment): Runnable {
    override fun run() {
        // Stops the verify countdown and the page timers before timedOutTimer is replaced.
        fragment.cancelTimers()
        (fragment.activity!! as MainActivity).showError()

        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text = "Invalid access code.\nPlease try again"
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE

        fragment.timedOutTimer = AccessCodeFailedTimer(this, 10000, 1000).start()
    }
}
