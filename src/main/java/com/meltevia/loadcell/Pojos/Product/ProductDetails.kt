package com.meltevia.loadcell.Pojos.Product

import com.google.gson.Gson

/**
 * A proposed order. toString() is its JSON: the /updateProposedJson body and the stored
 * proposed_item_list. Each sku is written by Skus.toString().
 */
class ProductDetails {
    var orderId: String? = null
    var res: Boolean = false
    var skus: ArrayList<Skus>? = ArrayList()
    var total_amount: Double = 0.0

    override fun toString(): String {
        return "{\"orderId\":" + Gson().toJson(orderId) + ",\"res\":" + res +
                ",\"total_amount\":" + total_amount + ",\"skus\":" + skus + "}"
    }
}
