package com.meltevia.loadcell.Door.view

import android.view.View
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment

/**
 * Leaving before any door opens (back, or PageTimeoutTimer): the payment is refunded and the phone
 * screen comes back.
 */
class BackButtonClickListener(private val fragment: DoorOpenFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.countDownTimer?.cancel()
        fragment.checkForRefund(fragment.sp.getString("user_phone"))
        (fragment.activity as MainActivity?)?.changeFragment(OtpPhoneFragment(), true, false, false)
    }
}
