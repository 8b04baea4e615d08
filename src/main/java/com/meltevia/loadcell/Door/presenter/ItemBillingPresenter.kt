package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of ItemBillingModel: the final order (bill) and the Paytm debit / UPI refund.
 */
interface ItemBillingPresenter : BaseViewPresenter {
    fun updateGetSale(res: String)
    fun updatePaymentDebit(res: String?)
    fun handleNetworkError(error: String?)
    fun handlePaymentError(error: String?)

    /** Ola-era callbacks ItemBillingFragment still overrides; nothing calls them. */
    fun updateOlaEligibility(res: String?) {}
    fun updateOlaLink(response: Boolean) {}
    fun updateOlaDebit(res: String?) {}
    fun updateOlaDebitAmt(res: String?) {}
    fun handleOlaDebitAmtError() {}
}
