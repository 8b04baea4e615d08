package com.meltevia.loadcell.product.view

import android.content.DialogInterface

/**
 * The same dialog as ShowNoProductToastRunnable, but OK logs the cart error and goes to setup.
 */
class ShowErrorToastRunnable(cartFragment: CartFragment, message: String) : ShowNoProductToastRunnable(cartFragment, message) {

    override fun okListener(): DialogInterface.OnClickListener = ErrorToastClickListener(this)
}
