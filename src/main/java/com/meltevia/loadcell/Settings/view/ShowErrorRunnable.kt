package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class ShowErrorRunnable(
    val refillOtp: RefillOtp,
    private val msg: String,
    val errorCode: Int
) : Runnable {

    // Shows the message on the error screen and starts the countdown that resets the refill flow
    override fun run() {
        Toast.makeText(refillOtp.activity!!, msg, Toast.LENGTH_LONG).show()
        (refillOtp.activity as MainActivity).showError()
        refillOtp.activity!!.findViewById<TextView>(R.id.error_text1).text = msg
        refillOtp.activity!!.findViewById<Button>(R.id.error_tryagain).visibility = View.INVISIBLE
        refillOtp.errorTimer = ErrorCountDownTimer(this, 10000, 1000).start()
    }
}
