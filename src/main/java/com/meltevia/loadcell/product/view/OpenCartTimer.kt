package com.meltevia.loadcell.product.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Waits for the "initTxn" flag. The cart opens as soon as a tick sees it, or when the countdown
 * ends; otherwise an error screen is shown, unless the fragment has been detached.
 */
class OpenCartTimer(private val fragment: ProductListFragment, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(
    millisInFuture, countDownInterval
){
    override fun onFinish() {
        if (fragment.sp.getBoolean("initTxn") && fragment.activity != null){
            (fragment.activity!! as MainActivity).changeFragment(CartFragment(),false,false,false)
        }
        else if (fragment.activity != null){
            (fragment.activity!! as MainActivity).showError()
            // The error view is reused with the retry button and timer hidden, so nothing can be
            // retried from it.
            fragment.activity?.findViewById<TextView>(R.id.error_text1).apply {
                this?.text=  "Sorry, there was a problem creating your order.\n Please try again later"
            }
            fragment.activity?.findViewById<Button>(R.id.error_tryagain).apply {
                this?.visibility = View.GONE
            }
            fragment.activity?.findViewById<TextView>(R.id.error_timer).apply {
                this?.visibility  = View.GONE
            }
            // reload the product list after the error has been shown
            object: CountDownTimer(3000,1000){
                /**
                 * Three seconds after the error, a fresh product list replaces the screen.
                 */
                override fun onFinish() {
                    (fragment.activity as MainActivity?)?.changeFragment(ProductListFragment(),true,false,false)
                }

                override fun onTick(millisUntilFinished: Long) {

                }

            }.start()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // For example, 42500 ms remaining shows "00 : 42".
        val seconds: String = String.format("%02d", millisUntilFinished / 1000)
        fragment.activity?.findViewById<TextView>(R.id.error_timer).apply {
            this?.text  = "00 : $seconds"
        }

        // Checked on each tick so the cart opens without waiting out the full countdown.
        if (fragment.sp.getBoolean("initTxn") && fragment.activity != null){
            (fragment.activity!! as MainActivity).changeFragment(CartFragment(),true,false,false)
        }
    }
}
