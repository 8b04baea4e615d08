/*
 * Closes the terms dialog on Close, stops both timers and continues payment by calling
 * proceedtoPay with an empty argument.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import kotlin.jvm.internal.Ref

class CloseClickListener(val owner: ShowPopUpRunnable, val d: Ref.ObjectRef<DialogInterface?>, val dialogBox: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        d.element = dialog
        dialog!!.cancel()
        dialogBox.dismiss()
        // Throws if the terms timer was never stored; the eligibility timer is skipped when null.
        owner.paymentList.lp_transaction_timer!!.cancel()
        owner.paymentList.eligibilityTimer?.cancel()
        owner.paymentList.proceedtoPay("")
    }
}
