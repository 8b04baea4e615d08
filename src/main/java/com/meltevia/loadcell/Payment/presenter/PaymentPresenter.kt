/*
 * Declares callbacks extending BaseViewPresenter. Most success callbacks receive a response
 * string, some non-null and some nullable, while the error handlers take no argument.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface PaymentPresenter : BaseViewPresenter {
    fun updateGetWalletAmtResponse(res: String)
    fun handleNetworkError()
    @Throws(JSONException::class)
    fun updateLpEligibilty(res: String)
    fun updateSendPaymentResponse(res: String)
    fun updateLpInitiate(res: String?)
    fun updateGetPaymentStatus(res: String?)
    @Throws(JSONException::class)
    fun updateGetStoredCards(res: String?)
    fun updateLpDebitAmt(res: String?)
    fun handleLpDebitAmtError()
    @Throws(JSONException::class)
    fun updateProcessPaymentResponse(res: String?)
    fun handleProcessPaymentError()
    fun updateCompletePaymentResponse(res: String?)
}
