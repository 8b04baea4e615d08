/*
 * Switches the login screen to phone-number entry. Pending timers are cancelled, card taps are no
 * longer accepted and the page countdown is started anew. phone_view is made the only visible
 * panel, phoneNo takes focus and the soft keyboard is raised. After the first login attempt, the
 * toolbar back button also shows, and pressing it calls setUI on the fragment.
 */
package com.meltevia.loadcell.Otp.view

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class MobileLoginClickListener(private val fragment: OtpPhoneFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Stopped before countDownTimer restarts, so no earlier timer fires while the number is
        // typed.
        fragment.cancelTimers()
        fragment.cardAllowed = false

        fragment.countDownTimer?.start()

        fragment.requireActivity().findViewById<TextView>(R.id.toolbar_heading).text =
            fragment.getString(R.string.mobile_number_header)
        fragment.requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility =
            View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.login_view).visibility =
            View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility =
            View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility =
            View.GONE
        fragment.requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()

        fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        // With loginCount 1 no back button is shown. From 2 on it appears, and its listener is
        // replaced on each press of this option.
        if (fragment.loginCount > 1) {
            (fragment.requireActivity() as MainActivity).showBackBtn()
            fragment.requireActivity().findViewById<Button>(R.id.back_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        fragment.setUI()
                    }
                })

        }
    }
}
