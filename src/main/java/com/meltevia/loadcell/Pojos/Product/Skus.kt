/*
 * Holds one product line of an order and renders it as a JSON-like object string.
 */
package com.meltevia.loadcell.Pojos.Product

class Skus {
    var skuid: Int = 0
    var tray_id: Int? = null
    var name: String? = null
    var desc : String? = null
    var image_url: String? = null
    var sku_total: Double = 0.0
    var unit_price: Double = 0.0
    var qty: Int = 0
    var door_id = 1
    var mrp = "0"
    var offer_id = ""

    /**
     * Every field is written as a quoted string, numbers included. So qty 2 and unit_price 10.0
     * give "qty":"2" and "unit_price":"10.0". A null field appears as "null" in quotes, and desc
     * is emitted under the key offer_desc.
     */
    override fun toString(): String {
        return "{" +
                "\"skuid\":" +
                "\"" + skuid + "\"" +
                ", \"name\":" +
                "\"" + name + "\"" +
                ", \"sku_total\":" +
                "\"" + sku_total + "\"" +
                ", \"unit_price\":" +
                "\"" + unit_price + "\"" +
                ", \"qty\":" +
                "\"" + qty + "\"" +
                ", \"image_url\":" +
                "\"" + image_url + "\"" +
                ", \"door_id\":" +
                "\"" + door_id + "\"" +
                ",\"mrp\":" +
                "\"" + mrp + "\"" +
                ",\"tray_id\":" +
                "\"" + tray_id + "\"" +
                ",\"offer_desc\":" +
                "\"" + desc + "\"" +
                ",\"offer_id\":" +
                "\"" + offer_id + "\"}"
    }

}
