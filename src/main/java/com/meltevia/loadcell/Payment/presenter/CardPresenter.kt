/*
 * Declares callbacks extending BaseViewPresenter that pass card-payment results as nullable
 * strings, while the error handlers take no argument.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface CardPresenter : BaseViewPresenter {

    fun handlePayByCardError()

    fun updatePayByCardResponse(res: String?)

    fun updateCompletePayment(res: String?)

    fun handleCompletePaymentError()
    fun handleDeleteCardError()
    fun updateDeleteCardResponse(res: String?)
}
