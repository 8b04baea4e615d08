package com.meltevia.loadcell.Payment.view

/**
 * The owner of a OlaLinkFailTimer: the payment screen the timer acts on when it ends.
 */
interface OlaLinkFailCallback {
    val paymentList: PaymentList
}
