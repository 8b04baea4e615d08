package com.meltevia.loadcell.Payment.view

import com.shashank.sony.fancydialoglib.FancyAlertDialogListener

/**
 * Handles the negative button of the UPI cancel dialog: the payment goes on, so the QR screen stays
 * and only the full-screen mode the dialog broke is restored.
 */
class UpiFragmentCancelNegativeListener(private val owner: UpiCancelClickListener): FancyAlertDialogListener {
    override fun OnClick() {
        owner.frag.hideNavigation()
    }
}
