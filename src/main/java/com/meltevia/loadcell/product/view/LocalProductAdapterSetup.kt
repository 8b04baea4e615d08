/*
 * Builds the cart list by giving the cart RecyclerView a vertical LinearLayoutManager and matching
 * dividers. It then stores a fresh CommonRecyclerAdapter on the fragment and fills it from the
 * fragment's skusList.
 */
package com.meltevia.loadcell.product.view

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.R

class LocalProductAdapterSetup(val fragment: CartFragment) :
    Runnable {

    override fun run() {
        val mLayoutManager = LinearLayoutManager(fragment.context)
        fragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            fragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).context,
            mLayoutManager.orientation
        )
        fragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).addItemDecoration(dividerItemDecoration)

        fragment.adapter = CommonRecyclerAdapter(fragment.context, ArrayList())
        // The id order fixes the indexes that LocalCartRowListener reads: 0 is the name, 1 the
        // quantity picker, 2 the price and 3 the description.
        val ids = intArrayOf(R.id.product_name, R.id.quantity, R.id.price, R.id.product_desc)
        fragment.adapter!!.setLayoutTextViews(R.layout.item_cart_product_list, ids)
        fragment.adapter!!.setPopulationListener(LocalCartRowListener(this))
        fragment.view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).adapter = fragment.adapter
        // skusList must be non-null here or the !! throws, and the rows appear after
        // notifyDataSetChanged.
        fragment.adapter!!.addAll(fragment.skusList!!)
        fragment.adapter!!.notifyDataSetChanged()

    }

}
