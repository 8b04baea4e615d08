/*
 * Counts down the reset delay after a card scan error, writing the seconds left into the
 * activity's error_timer view on each tick. When it finishes, it cancels the fragment's timers and
 * replaces the fragment with one of two screens, chosen by a flag in the stored tab_config.
 */
package com.meltevia.loadcell.ScanCard.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.R
import com.meltevia.loadcell.v2UI.view.MobileFragment
import org.json.JSONObject

class ErrorCountDownTimer(private val fragment: ScanCardFragment, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Whole seconds left, padded to two digits: 9500 ms gives 9, which shows as 09.
        val timeCounter: String = "%02d".format(millisUntilFinished/1000)
        if (fragment.activity != null) {
            fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $timeCounter"
        }
    }

    override fun onFinish() {
        // This also stops the fragment's scan countdown before the fragment is replaced.
        fragment.cancelTimers()
        // "v1.5_flow" true picks MobileFragment; false, absent or no stored tab_config picks
        // OtpPhoneFragment.
        val tabConfig = try {
            JSONObject(fragment.sp.getString("tab_config"))
        } catch (e: Exception) {
            JSONObject()
        }
        if (tabConfig.optBoolean("v1.5_flow")) {
            (fragment.activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
        } else {
            (fragment.activity!! as MainActivity).changeFragment(OtpPhoneFragment(), true, false, false)
        }
    }
}
