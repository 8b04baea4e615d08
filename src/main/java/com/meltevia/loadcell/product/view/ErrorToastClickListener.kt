/*
 * Handles a button press on the error dialog of ShowErrorToastRunnable. It cancels the cart
 * fragment's countdown timer if one is set, hides navigation, logs CART_ERROR and switches
 * MainActivity to a fresh SetupFragment.
 */
package com.meltevia.loadcell.product.view

import android.content.DialogInterface
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger

class ErrorToastClickListener (private val owner: ShowErrorToastRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (this.owner.cartFragment.countDownTimer != null) this.owner.cartFragment.countDownTimer!!.cancel()

        this.owner.cartFragment.hideNavigation()
        // The event and the navigation to setup are both skipped once the fragment is detached.
        if (this.owner.cartFragment.context != null) EventLogger.addEvent(this.owner.cartFragment.context!!, Event.CART_ERROR, HashMap())
        // The cast assumes the host activity is MainActivity, so any other host throws
        // ClassCastException.
        if (this.owner.cartFragment.activity != null) {
            (this.owner.cartFragment.activity as MainActivity).changeFragment(SetupFragment(), false, false, false)
        }
    }
}
