package com.meltevia.loadcell.Pojos

/**
 * An offer from offers_list: up to allowedQty units of skuId at price.
 */
class Offers {
    var allowedQty: Int = 0
    var skuId: String = ""
    var desc: String = ""
    var price: Double = 0.0
}
