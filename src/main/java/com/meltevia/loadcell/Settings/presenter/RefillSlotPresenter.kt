package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of RefillSlotModel: door check, refill start and status, product image list.
 */
interface RefillSlotPresenter : BaseViewPresenter {
    fun updateCheckDoorResponse(res: String?)
    fun handleCheckDoorError(s: String)
    fun updateStartRefillResponse(res: String?)
    fun handleStartRefillError(s: String)
    fun updateRefillStatusResponse(res: String?)
    fun handleRefillStatusError(s: String)
    fun updateGetImageUrlListResponse(res: String?)
    fun handleGetImageUrlListError()
    fun handleNetworkError()
}
