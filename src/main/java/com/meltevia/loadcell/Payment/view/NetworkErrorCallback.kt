package com.meltevia.loadcell.Payment.view

/**
 * The owner of a NetworkErrorTimer: the payment screen the timer acts on when it ends.
 */
interface NetworkErrorCallback {
    val paymentList: PaymentList
}
