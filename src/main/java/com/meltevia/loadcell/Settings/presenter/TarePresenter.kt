package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of TareModel: single-tray and all-tray tare.
 */
interface TarePresenter : BaseViewPresenter {
    fun updateTareResponse(res: String?)
    fun updateTareAllResponse(res: String?)
    fun handleTareError(s: String)
}
