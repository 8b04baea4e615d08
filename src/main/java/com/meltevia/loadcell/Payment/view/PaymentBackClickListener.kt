/*
 * Handles the back control on the payment screen. When the ola_web view is showing, it asks for
 * confirmation in a dialog; its positive button runs CancelPaymentListener and its negative button
 * runs CancelDeclinedListener. Otherwise it stops the timers, logs a back-press event and returns
 * to CartFragment. paymentList is public so those dialog listeners can reach the fragment through
 * this object.
 */
package com.meltevia.loadcell.Payment.view

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.product.view.CartFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon

class PaymentBackClickListener (val paymentList: PaymentList) : View.OnClickListener {

    override fun onClick(view: View) {
        val web = paymentList.requireView().findViewById<WebView>(R.id.ola_web)
        // findViewById returns null when the layout has no ola_web view, which sends the click
        // down the plain back path.
        if(web != null && web.visibility == View.VISIBLE) {
            // The dialog is not cancellable, so it closes only through Yes or Cancel.
            FancyAlertDialog.Builder(paymentList.activity)
                .setTitle("Cancel Payment?")
                .setMessage("Are you sure you want to cancel this payment?")
                .setNegativeBtnText("Cancel")
                .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                .setPositiveBtnText("Yes")
                .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                .setAnimation(Animation.POP)
                .isCancellable(false)
                .setIcon(R.drawable.error, Icon.Visible)
                .setBackgroundColor(Color.parseColor("#3C2562"))
                .OnNegativeClicked(CancelDeclinedListener(this))
                .OnPositiveClicked(CancelPaymentListener(this))
                .build()
        } else {

            // Timers are stopped before the fragment is replaced, so their callbacks do not act on
            // the screen being left.
            paymentList.cancelTimers()
            EventLogger.addEvent(
                paymentList.context!!,
                Event.PAYMENT_BACK_PRESSED,
                HashMap()
            )

            (paymentList.activity as MainActivity).changeFragment(
                CartFragment(),
                true,
                false,
                false
            )

        }
    }
}
