/*
 * Runs when the user confirms the cancel dialog that PaymentBackClickListener shows over the
 * visible web view. It stops paymentList's timers, logs a cancellation event and replaces the
 * screen with a new PaymentList.
 */
package com.meltevia.loadcell.Payment.view

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener

class CancelPaymentListener(private val owner: PaymentBackClickListener): FancyAlertDialogListener {
    override fun OnClick() {
        owner.paymentList.cancelTimers()
        EventLogger.addEvent(owner.paymentList.context!!,
            Event.OLA_LINK_CANCELLED,
            HashMap())

        (owner.paymentList.activity as MainActivity).changeFragment(
            PaymentList(),
            false,
            false,
            false
        )
    }
}
