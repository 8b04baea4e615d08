/*
 * Callbacks PaymentModel invokes: one success and one error callback each for the payment-gateway
 * update and the tray check.
 */
package com.meltevia.loadcell.ScanCard.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface PaymentPresenter : BaseViewPresenter {

    fun updateSendPaymentGateway(response: String)

    fun handleSendPaymentGatewayError()

    @Throws(JSONException::class)
    fun updateCheckTrays(response: String)

    fun handleCheckTraysError()
}
