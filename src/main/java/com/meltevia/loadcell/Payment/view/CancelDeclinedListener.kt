package com.meltevia.loadcell.Payment.view

import com.shashank.sony.fancydialoglib.FancyAlertDialogListener

/**
 * Handles the negative button of the cancel dialog: the user keeps the payment open, so only the
 * dialog closes and the payment screen stays as it is.
 */
class CancelDeclinedListener(private val owner: PaymentBackClickListener): FancyAlertDialogListener {
    override fun OnClick() {
    }
}
