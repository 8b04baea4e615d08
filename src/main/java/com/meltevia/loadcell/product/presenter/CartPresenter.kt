package com.meltevia.loadcell.product.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of CartModel: the proposed cart (/updateProposedJson) and the wallet payment (/updatePaymentGateway).
 */
interface CartPresenter : BaseViewPresenter {
    fun updateCartData(res: String?)
    fun handleCartError()
    fun updatePaymentGateway(res: String?)
    fun handlePaymentGatewayError()
}
