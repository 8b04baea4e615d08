package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of DoorOpenModel: the door-lock check, the door-open request and their errors.
 */
interface DoorOpenPresenter : BaseViewPresenter {
    fun updateCheckDoorResponse(res: String?)
    fun handleCheckDoorError(error: String)
    fun updateDoorOpenResponse(res: String)
    fun handleOpenDoorError()
    fun handleNetworkError()
}
