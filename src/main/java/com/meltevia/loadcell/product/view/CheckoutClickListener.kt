/*
 * On click, cancels the cart's countdown timer, then runs ShowProductListRunnable on the UI
 * thread.
 */
package com.meltevia.loadcell.product.view

import android.view.View

class CheckoutClickListener(val fragment: CartFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.countDownTimer!!.cancel()
        fragment.activity!!.runOnUiThread(ShowProductListRunnable(this))
    }
}
