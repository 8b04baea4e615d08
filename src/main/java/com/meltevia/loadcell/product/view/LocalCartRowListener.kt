/*
 * Fills one cart row per Skus entry by looking up the live cart item in the fragment's map under
 * "tray_id,skuid". The row's views arrive in the order LocalProductAdapterSetup registers them:
 * name, quantity picker, price, offer text. Picker changes adjust the fragment's running totals
 * and the item's selectedQuantity, write the item back under the same key, then call getCartData
 * so the fragment can refresh.
 */
package com.meltevia.loadcell.product.view

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

class LocalCartRowListener(private val setup: LocalProductAdapterSetup) :
    PopulationListener<Skus> {

    override fun onRowCreate(views: Array<View?>?) {

    }

    @SuppressLint("SetTextI18n")
    override fun populateFrom(view: View, position: Int, t: Skus, views: Array<View?>?) {
        try {
            val key = "${t.tray_id},${t.skuid}"
            // Map.getValue throws when the key is absent, and the catch below then leaves the row
            // unfilled.
            val item = setup.fragment.map.getValue(key)
            val rowViews = views!!
            (rowViews[0] as TextView).setTextColor(setup.fragment.resources.getColor(R.color.black, null))
            (rowViews[0] as TextView).text = item.name
            (rowViews[1] as NumberPicker).value = item.selectedQuantity
            (rowViews[1] as NumberPicker).max = item.quantity
            (rowViews[1] as NumberPicker).min = 0
            (rowViews[1] as NumberPicker).valueChangedListener = ValueChangedListener { value, action ->
                (rowViews[1] as NumberPicker).value = value
                // Each step moves the totals by one unit: with selling_price 50 and mrp 60, an
                // increment adds 1 to totalCount, 50 to invoiceAmount and 60 to billAmount.
                if (action === ActionEnum.INCREMENT) {
                    setup.fragment.totalCount += 1
                    setup.fragment.invoiceAmount += item.selling_price
                    setup.fragment.billAmount += item.mrp
                    item.selectedQuantity += 1
                } else if (action === ActionEnum.DECREMENT) {
                    setup.fragment.totalCount -= 1
                    setup.fragment.invoiceAmount -= item.selling_price
                    setup.fragment.billAmount -= item.mrp
                    item.selectedQuantity -= 1
                }

                setup.fragment.map.put(key, item)
                setup.fragment.getCartData()
            }
            (rowViews[2] as TextView).text =
                setup.fragment.df.format(item.selectedQuantity * item.selling_price)
            // Offer text is shown only when it is longer than one character, so empty or
            // single-character text hides the view.
            if (item.offer_desc.length > 1) {
                (rowViews[3] as TextView).visibility = View.VISIBLE
                (rowViews[3] as TextView).text = item.offer_desc
            } else {
                (rowViews[3] as TextView).visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun itemClick(position: Int, mView: View) {}

}
