package com.meltevia.loadcell.product.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of ProductModel (/getMachineProducts) and the active-doors callbacks.
 */
interface ProductPresenter : BaseViewPresenter {
    fun updateProductList(res: String?)
    fun handleNetworkError()
    fun updateActiveDoors(response: String?)
    fun handleActiveDoors()
}
