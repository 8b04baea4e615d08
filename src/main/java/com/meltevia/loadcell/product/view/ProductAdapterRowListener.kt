/*
 * Fills one product row per Skus entry from three fragment maps: map holds the live stock item
 * under "tray_id,skuid", skuMap holds the row's display data under that key plus unit_price, and
 * offerKeys holds any offer by skuid. Offer and regular rows of one SKU share one map item, so
 * both pickers move its selectedQuantity. Picker changes adjust totalCount and invoiceAmount by
 * the row's unit_price, store the item back and call getCartData.
 */
package com.meltevia.loadcell.product.view

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

class ProductAdapterRowListener(private val setup: ProductAdapterSetup) : PopulationListener<Skus> {

    override fun onRowCreate(views: Array<View?>?) {

    }

    @SuppressLint("SetTextI18n")
    override fun populateFrom(view: View, position: Int, t: Skus, views: Array<View?>?) {
        try {
            val key = t.tray_id.toString() + "," + t.skuid
            val item = setup.fragment.map.getValue(key)
            // The key includes unit_price, so one SKU can have separate rows at different prices.
            val skuItem = setup.fragment.skuMap.getValue(key + "," + t.unit_price)
            var offers: Offers? = null
            // A missing offer makes getValue throw, so offers stays null and counts as an
            // allowance of 0.
            try {
                offers = setup.fragment.offerKeys.getValue(t.skuid.toString())
            } catch (e: Exception) {
                // No offer for this SKU
            }
            val rowViews = views!!
            (rowViews[0] as TextView).setTextColor(setup.fragment.resources.getColor(R.color.black, null))
            (rowViews[0] as TextView).text = skuItem.name
            (rowViews[1] as NumberPicker).value = skuItem.qty
            // Both sides share the same prefix, so this compares formatted selling_price with
            // formatted unit_price. Equal means the regular-price row, capped at stock minus the
            // offer allowance, never below 0: quantity 10, allowedQty 3 gives max 7.
            if (key + "," + setup.fragment.df.format(item.selling_price) == key + "," + setup.fragment.df.format(skuItem.unit_price)) {
                (rowViews[1] as NumberPicker).max = maxOf(0, item.quantity - (offers?.allowedQty ?: 0))
            } else {
                // In the offer-price row, max is the smaller of allowedQty and stock: allowedQty 3
                // with quantity 10 gives 3, allowedQty 12 gives 10, and no offer gives 0.
                if ((offers?.allowedQty ?: 0) <= item.quantity) {
                    (rowViews[1] as NumberPicker).max = offers?.allowedQty ?: 0
                } else {
                    (rowViews[1] as NumberPicker).max = item.quantity
                }

            }
            (rowViews[1] as NumberPicker).min = 0
            (rowViews[1] as NumberPicker).valueChangedListener =
                ValueChangedListener { value, action ->
                    (rowViews[1] as NumberPicker).value = value
                    // Only invoiceAmount moves here, by the row's unit_price, and billAmount is
                    // left unchanged.
                    if (action === ActionEnum.INCREMENT) {
                        setup.fragment.totalCount += 1
                        setup.fragment.invoiceAmount += skuItem.unit_price
                        item.selectedQuantity += 1
                    } else if (action === ActionEnum.DECREMENT) {
                        setup.fragment.totalCount -= 1
                        setup.fragment.invoiceAmount -= skuItem.unit_price
                        item.selectedQuantity -= 1
                    }

                    setup.fragment.map.put(key, item)
                    setup.fragment.getCartData()
                }
            (rowViews[2] as TextView).text = setup.fragment.df.format(skuItem.sku_total)
            // desc!! throws on null, and the outer catch absorbs it after the name and picker are
            // already set.
            if (skuItem.desc!!.length > 1) {
                (rowViews[3] as TextView).visibility = View.VISIBLE
                (rowViews[3] as TextView).text = skuItem.desc
            } else {
                (rowViews[3] as TextView).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun itemClick(position: Int, mView: View) {}
}
