package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of DoorActionModel's door enable and disable requests.
 */
interface DoorActionPresenter : BaseViewPresenter {
    fun updateDoorDisable(response: String)
    fun updateDoorEnable(response: String)
    fun handleDoorDisableError()
    fun handleDoorEnableError()
    fun handleNetworkError()
}
