package com.meltevia.loadcell.Pojos.Product

/**
 * One product on a tray. Gson writes and reads it by these field names (selected_product_list).
 * The natural order is by tray.
 */
class ProductItem : Comparable<ProductItem> {
    var tray_id: Int = 0
    var sku_id: Int = 0
    var quantity: Int = 0
    var discount: Int = 0
    var door_id: Int = 0
    var selectedQuantity: Int = 0
    var name: String = ""
    var image: String = ""
    var offer_desc: String = ""
    var mrp: Double = 0.0
    var selling_price: Double = 0.0
    var offer_price: Double = 0.0
    var isSelected: Boolean = false

    override fun compareTo(other: ProductItem): Int = tray_id.compareTo(other.tray_id)
}
