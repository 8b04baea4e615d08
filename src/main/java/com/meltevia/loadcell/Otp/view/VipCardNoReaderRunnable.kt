package com.meltevia.loadcell.Otp.view

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.meltevia.loadcell.R
import pl.droidsonroids.gif.GifImageView

/**
 * The controller found no card reader: card login is off until the next reset (polling is not
 * restarted) and the card option is hidden from the login chooser.
 */
internal class VipCardNoReaderRunnable(private val fragment: OtpPhoneFragment): Runnable {
    override fun run() {
        fragment.cardAllowed = false
        fragment.view!!.findViewById<GifImageView>(R.id.tapCardGif1).visibility = View.GONE
        fragment.view!!.findViewById<RelativeLayout>(R.id.login_rfid_rl).visibility = View.GONE
        fragment.view!!.findViewById<RelativeLayout>(R.id.mobile_or).visibility = View.GONE
        Toast.makeText(fragment.context, "Card reader not connected", Toast.LENGTH_SHORT).show()
    }
}
