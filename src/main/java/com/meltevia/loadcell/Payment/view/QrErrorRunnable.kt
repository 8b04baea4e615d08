package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows the UPI error message after stopping every timer: for a VIP amount the timed-out
 * panel and the 15 s VIP countdown (then MobileFragment), otherwise the error screen and the 5 s
 * countdown back to the payment list.
 */
class QrErrorRunnable(private val fragment: UpiFragment, private val message: String) : Runnable {
    override fun run() {
        try {
            fragment.hideNavigation()
            fragment.cancelTimers()
            val activity = fragment.activity as MainActivity
            if (fragment.isVipEnabled) {
                fragment.requireView().findViewById<View>(R.id.paytm_loader).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.paytm_timedout_layout).visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(R.id.upi_error_text).text = message
                activity.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                fragment.vipTimer?.start()
            } else {
                activity.showError()
                fragment.timedOutTimer?.start()
                activity.findViewById<TextView>(R.id.error_text1).text = message
                activity.findViewById<TextView>(R.id.error_text2).visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.error_timer).visibility = View.VISIBLE
                activity.findViewById<Button>(R.id.error_tryagain).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
