/*
 * Leaves the cart by hiding navigation, requesting the order list and setting keep_order_data to
 * true, then replaces the screen with a new ProductListFragment.
 */
package com.meltevia.loadcell.product.view

import com.meltevia.loadcell.MainActivity

class ShowProductListRunnable(private val listener: CheckoutClickListener) : Runnable {

    override fun run() {
        listener.fragment.hideNavigation()
        listener.fragment.getOrderList()
        listener.fragment.sp.addBoolean("keep_order_data", true)
        listener.fragment.activity?.let {
            (it as MainActivity).changeFragment(ProductListFragment(), false, false, false)
        }
    }

}
