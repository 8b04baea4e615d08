package com.meltevia.loadcell.order

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of OrderModel's order-flow requests, one update and one error callback each.
 */
interface OrderPresenter : BaseViewPresenter {
    fun updateInitTransactionResponse(res: String?)
    fun handleInitTransactionError()
    fun updateOrderStatusResponse(res: String?)
    fun handleOrderStatusError()
    fun updateProcessOrderResponse(res: String?)
    fun handleProcessOrderError()
    fun updateCompleteOrder(response: String)
    fun handleCompleteOrderError()
    fun updateInvoiceOrder(response: String)
    fun handleInvoiceOrderError()
}
