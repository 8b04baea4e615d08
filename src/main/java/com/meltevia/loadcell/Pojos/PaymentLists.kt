package com.meltevia.loadcell.Pojos

/**
 * One section of the payment list: its header and its payment methods.
 */
class PaymentLists {
    var header: String = ""
    var items: ArrayList<Payments>? = null
}
