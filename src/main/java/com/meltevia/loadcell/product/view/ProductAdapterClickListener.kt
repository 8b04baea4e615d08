/*
 * Handles a tap on a product card's add button. It restarts the fragment's countdown and, for an
 * in-stock item, puts one unit in the cart. It adds the price and MRP labels to the invoice and
 * bill totals and swaps the add button for the number picker. It then redraws the price, offer
 * description, background and MRP from the selected quantity against the offer's allowed quantity.
 */
package com.meltevia.loadcell.product.view

import android.graphics.Paint
import android.view.View
import android.widget.Toast
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R

class ProductAdapterClickListener(private val adapter: ProductListFragment.ProductAdapter,private val item: ProductItem,private val holder: ProductListFragment.ProductAdapter.ItemViewHolder,private val offer: Offers?): View.OnClickListener{
    override fun onClick(v: View?) {
        // Cancelling before starting makes every tap restart the countdown from its full length.
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
        if(item.quantity!=0) {
            item.selectedQuantity = 1
            // The totals are read back from the labels without the currency prefix, so a price
            // label of Rs45 adds 45; the label still shows what the last redraw set, before this
            // tap's update below.
            adapter.fragment.invoiceAmount += holder.prize.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs),"").toDouble()
            // A hidden MRP label holds a zero amount, so an item without a visible MRP adds
            // nothing to totalBill.
            adapter.fragment.totalBill = adapter.fragment.totalBill + holder.mrp.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs),"").toDouble()
            adapter.fragment.cartCount++
            adapter.fragment.cartItemCheck()
            holder.units_add!!.visibility = View.GONE
            holder.units_number.visibility = View.VISIBLE
            holder.units_number.value = 1
        }
        else {
            Toast.makeText(adapter.context,"The product ${item .name} is empty",Toast.LENGTH_SHORT).show()
        }
        // With an offer, the offer price is shown while fewer units than allowedQty are selected;
        // with allowedQty 3 and one unit selected, offer.price is shown.
        if (offer != null && offer.allowedQty >0 && item.selectedQuantity < offer.allowedQty){
            holder.prize!!.text = "${adapter.fragment.resources.getString(R.string.Rs)}${adapter.fragment.df.format(offer.price)}"
        }
        else{
            holder.prize!!.text = "${adapter.fragment.resources.getString(R.string.Rs)}${adapter.fragment.df.format(item.selling_price)}"
        }
        if (offer != null && item.selectedQuantity < offer.allowedQty && offer.desc.isNotEmpty() && offer.desc!="null"){      //if offer exist and the selected is below the offer allowed qty then set background and show desc
            //green background
            holder.product_card_rl.background = adapter.fragment.resources.getDrawable(R.drawable.button_border_green,null)
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = offer.desc
        }
        else if((offer !=null && item.selectedQuantity < offer.allowedQty) || item.offer_desc.isEmpty() || item.offer_desc=="null"){       // offer below its allowed qty but without desc, or no item offer desc: normal white background and hide desc
            holder.product_card_rl.setBackgroundColor(adapter.fragment.resources.getColor(R.color.white,null))
            holder.desc.visibility = View.GONE
        }

        else{
            holder.product_card_rl.setBackgroundColor(adapter.fragment.resources.getColor(R.color.white,null))
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = item.offer_desc
        }
        // The MRP is hidden and its label zeroed only when it equals the selling price and no
        // offer price applies at the current quantity.
        if (item.mrp ==  item.selling_price  && offer ==null|| item.mrp == item.selling_price  && offer!=null && item.selectedQuantity >= offer.allowedQty){
            holder.mrp.visibility = View.GONE
            holder.mrp.text  = "${adapter.fragment.resources.getString(R.string.Rs)}${(adapter.fragment.df.format(0))}"
        }
        else{
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text  = "${adapter.fragment.resources.getString(R.string.Rs)}${(adapter.fragment.df.format(item.mrp))}"
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }
    }

}
