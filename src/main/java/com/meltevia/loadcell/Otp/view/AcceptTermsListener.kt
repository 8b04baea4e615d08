/*
 * Dismisses the dialog whose button was pressed, whichever button it was.
 */
package com.meltevia.loadcell.Otp.view

import android.content.DialogInterface

internal object AcceptTermsListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
