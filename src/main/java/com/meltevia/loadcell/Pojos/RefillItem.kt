package com.meltevia.loadcell.Pojos

/**
 * One tray row of a refill report; Gson sends it by these field names in invoiceOrder's content.
 */
class RefillItem {
    var tray_id: Int = 0
    var sku_id: Int = 0
    var quantity_in_db: Int = 0
    var quantity_on_tray: Int = 0
    var sku_name: String = ""
    var check_enabled: Boolean = false
}
