/*
 * Handles the Accept button of the terms dialog: it closes both dialogs, stops the payment timers,
 * then switches to the lazyPayOtp fragment.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import com.meltevia.loadcell.MainActivity

class AcceptClickListener(val owner: ShowPopUpRunnable, val dialogBox: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
        dialogBox.dismiss()
        owner.paymentList.cancelTimers()
        (owner.paymentList.activity!! as MainActivity).changeFragment(lazyPayOtp(), false, false, false)
    }

}
