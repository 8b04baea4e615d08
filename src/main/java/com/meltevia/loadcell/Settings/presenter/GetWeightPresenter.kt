package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of GetWeightModel: one tray's weight and a door's tray weights.
 */
interface GetWeightPresenter : BaseViewPresenter {
    fun updateGetWeightResponse(res: String?)
    fun updateGetAllWeightResponse(res: String?)
    fun handleGetWeightError(s: String)
}
