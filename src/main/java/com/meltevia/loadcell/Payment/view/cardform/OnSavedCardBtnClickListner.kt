package com.meltevia.loadcell.Payment.view.cardform

/**
 * Called when the CardForm's "saved cards" link is pressed.
 */
interface OnSavedCardBtnClickListner {
    fun onClick()
}
