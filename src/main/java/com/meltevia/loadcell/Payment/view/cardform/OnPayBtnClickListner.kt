package com.meltevia.loadcell.Payment.view.cardform

/**
 * Called by the CardForm's pay button with the typed card, once every field is valid.
 */
interface OnPayBtnClickListner {
    fun onClick(card: Card)
}
