/*
 * A CountDownTimer whose mode is fixed by which constructor ran: a non-null fragment selects the
 * settings-door countdown, otherwise the runnable is used. Each tick writes the whole seconds left
 * into the activity's error_timer view. On finish it swaps fragments through MainActivity. In
 * runnable mode it first clears the stored refill_agent_phone and cancels the resend timer.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment

/**
 * Two forms: with a ShowErrorRunnable it is the RefillOtp reset timer; with a SettingsDoorFragment
 * it counts down "00:ss sec left" and then opens a fresh SettingsDoorFragment.
 */
class ErrorCountDownTimer : CountDownTimer {
    /**
     * Set only by the first constructor, so every read sits after the null check on fragment.
     */
    private lateinit var runnable: ShowErrorRunnable
    private var fragment: SettingsDoorFragment? = null

    constructor(
        runnable: ShowErrorRunnable,
        millisInFuture: Long,
        countDownInterval: Long
    ) : super(millisInFuture, countDownInterval) {
        this.runnable = runnable
    }

    constructor(
        fragment: SettingsDoorFragment,
        millisInFuture: Long,
        countDownInterval: Long
    ) : super(millisInFuture, countDownInterval) {
        this.fragment = fragment
    }

    override fun onTick(millisUntilFinished: Long) {
        // Copied to a local because a mutable property cannot be smart-cast to non-null.
        val fragment = fragment
        if (fragment != null) {
            // Integer division truncates, e.g. 9400 ms gives 9, formatted "09", showing "00:09 sec
            // left".
            val ss = String.format("%02d", millisUntilFinished / 1000)
            fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$ss sec left"
            return
        }
        val ss = String.format("%02d", millisUntilFinished / 1000)
        runnable.refillOtp.activity?.findViewById<TextView>(R.id.error_timer)?.text =
            "Resetting in 00: $ss"
    }

    override fun onFinish() {
        val fragment = fragment
        if (fragment != null) {
            // A detached fragment has no activity, so navigation is skipped.
            if (fragment.activity != null) {
                (fragment.activity as MainActivity).changeFragment(SettingsDoorFragment(), true, false, false)
            }
            return
        }
        runnable.refillOtp.sp.addString(
            "refill_agent_phone",
            ""
        )
        runnable.refillOtp.resendEnableTimer?.cancel()
        // Code 1 returns to setup; any other code restarts at the phone-entry screen.
        if (runnable.errorCode == 1) {
            (runnable.refillOtp.activity!! as MainActivity).changeFragment(
                SetupFragment(),
                true,
                false,
                false
            )
        } else {
            (runnable.refillOtp.activity!! as MainActivity).changeFragment(
                RefillPhoneFragment(),
                true,
                false,
                false
            )
        }
    }
}
