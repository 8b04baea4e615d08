/*
 * Runnable that builds the cart fragment's product list from a linear layout manager with a
 * matching divider, a new CommonRecyclerAdapter mapped to four row views, and a row listener, then
 * loads the contents of skusList. The fragment's view and skusList must be non-null when it runs,
 * since each access uses !!.
 */
package com.meltevia.loadcell.product.view

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.R

class ProductAdapterSetup(private val cartFragment: CartFragment) : Runnable {
    internal val fragment get() = cartFragment

    override fun run() {
        val lm = LinearLayoutManager(this.cartFragment.context)
        this.cartFragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).layoutManager = lm
        val dividerItemDecoration = DividerItemDecoration(this.cartFragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).context, lm.orientation)
        this.cartFragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).addItemDecoration(dividerItemDecoration)
        // The adapter starts empty and is stored on the fragment before any rows are added.
        this.cartFragment.adapter = CommonRecyclerAdapter(this.cartFragment.context, ArrayList())
        this.cartFragment.adapter!!.setLayoutTextViews(R.layout.item_cart_product_list, intArrayOf(R.id.product_name, R.id.quantity, R.id.price, R.id.product_desc))
        this.cartFragment.adapter!!.setPopulationListener(ProductAdapterRowListener(this))
        this.cartFragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).adapter = this.cartFragment.adapter
        // Items go in after the adapter is attached, and notifyDataSetChanged then redraws the
        // whole list.
        this.cartFragment.adapter!!.addAll(this.cartFragment.skusList!!)
        this.cartFragment.adapter!!.notifyDataSetChanged()
    }
}
