/*
 * Handles a button press on the no-product dialog: cancels any cart countdown timer, hides
 * navigation and, if still attached, switches MainActivity to a new ProductListFragment, logging
 * no event.
 */
package com.meltevia.loadcell.product.view

import android.content.DialogInterface
import com.meltevia.loadcell.MainActivity

class NoProductToastClickListener (private val owner: ShowNoProductToastRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (this.owner.cartFragment.countDownTimer != null) this.owner.cartFragment.countDownTimer!!.cancel()

        this.owner.cartFragment.hideNavigation()
        if (this.owner.cartFragment.activity != null) {
            (this.owner.cartFragment.activity as MainActivity).changeFragment(ProductListFragment(), false, false, false)
        }
    }
}
