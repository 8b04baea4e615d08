/*
 * Switches the product screen from its loader to the product layout, sorts the fragment's doors
 * and selects the first, then hands off to ShowProductsRunnable on the UI thread.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.meltevia.loadcell.R

class ProductListDataRunnable(internal val fragment: ProductListFragment) :Runnable{
    override fun run() {
        fragment.view!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
        fragment.view!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.VISIBLE
        // the lowest door number is selected first
        (fragment.doors)!!.sort()

            // doors must be non-null and non-empty here.
            fragment.doorSelected = fragment.doors!![0]

        fragment.activity!!.runOnUiThread(ShowProductsRunnable(this))

    }
}
