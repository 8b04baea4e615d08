package com.meltevia.loadcell.Payment.view

/**
 * The owner of a DebitFailedTimer: the payment screen the timer acts on when it ends.
 */
interface DebitFailedCallback {
    val paymentList: PaymentList
}
