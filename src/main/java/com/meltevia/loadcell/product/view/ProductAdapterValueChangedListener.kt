/*
 * Reacts to the product card's number picker. Each change restarts the fragment's countdown. An
 * increment adds the shown price and MRP labels to the invoice and bill totals, and a decrement
 * subtracts the offer or selling price and the MRP that the matching increment added.
 * item.selectedQuantity is updated only after the totals, so the decrement branch sees the
 * quantity from before the change. The card is then redrawn the same way as in the add-button
 * click listener, and the fragment rechecks the cart.
 */
package com.meltevia.loadcell.product.view

import android.graphics.Paint
import android.view.View
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener

class ProductAdapterValueChangedListener(private val adapter: ProductListFragment.ProductAdapter,private val holder: ProductListFragment.ProductAdapter.ItemViewHolder,private val offer: Offers?,private val item: ProductItem) : ValueChangedListener{
    override fun valueChanged(value: Int, action: ActionEnum) {
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
        holder.units_number.value = value
        // Actions other than INCREMENT and DECREMENT change no totals, but they still set the
        // quantity and redraw the card.
        if (action == ActionEnum.INCREMENT){
            adapter.fragment.cartCount++
            adapter.fragment.invoiceAmount += holder.prize.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs),"").toDouble()
            // As in the click listener, the totals come from the labels as the last redraw left
            // them, which is the price for the previous quantity.
            adapter.fragment.totalBill = adapter.fragment.totalBill + holder.mrp.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs),"").toDouble()
        }
        else if (action == ActionEnum.DECREMENT){
            adapter.fragment.cartCount--
            if (offer != null && offer.allowedQty > 0){
                // selectedQuantity still holds the old count: with allowedQty 2, going from 2 to 1
                // subtracts the offer price, and going from 3 to 2 subtracts the selling price.
                if(item.selectedQuantity <= offer.allowedQty)
                    adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount - offer.price
                else{
                    adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount - item.selling_price
                }
            }else{
                adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount - item.selling_price
            }

            // The unit comes off at the MRP its increment added: the label shown at one unit
            // fewer, which is zero where that label was hidden.
            adapter.fragment.totalBill = adapter.fragment.totalBill - (if (item.mrp == item.selling_price && (offer == null || item.selectedQuantity > offer.allowedQty)) 0.0 else item.mrp)
        }

        item.selectedQuantity = value
        // At zero the picker gives way to the add button again, so the next tap goes through the
        // click listener.
        if(holder.units_number.value == 0){
            holder.units_add!!.visibility = View.VISIBLE
            holder.units_number!!.visibility = View.GONE
        }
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
        // The MRP label is zeroed when hidden, which makes a later increment add nothing to
        // totalBill.
        if (item.mrp ==  item.selling_price  && offer ==null|| item.mrp == item.selling_price  && offer!=null && item.selectedQuantity >= offer.allowedQty){
            holder.mrp.visibility = View.GONE
            holder.mrp.text  = "${adapter.fragment.resources.getString(R.string.Rs)}${(adapter.fragment.df.format(0))}"
        }
        else{
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text  = "${adapter.fragment.resources.getString(R.string.Rs)}${(adapter.fragment.df.format(item.mrp))}"
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }
        // Called last, after cartCount and both totals have changed.
        adapter.fragment.cartItemCheck()
    }

}
