package com.meltevia.loadcell.product.view

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Shows the cart's message in a dialog that only OK closes; OK goes back to the product list.
 */
open class ShowNoProductToastRunnable(val cartFragment: CartFragment, private val message: String) : Runnable {

    open fun okListener(): DialogInterface.OnClickListener = NoProductToastClickListener(this)

    override fun run() {
        if (cartFragment.activity == null) return
        cartFragment.alertCreate?.dismiss()
        cartFragment.alertDialog = AlertDialog.Builder(cartFragment.activity)
        cartFragment.alertDialog.setMessage(message).setCancelable(false).setPositiveButton("OK", okListener())
        cartFragment.alertCreate = cartFragment.alertDialog.create()
        cartFragment.alertCreate!!.show()
    }
}
