/*
 * Calibration results arrive as the raw reply string, and failures arrive as a message.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of CalibrateModel.
 */
interface CalibratePresenter : BaseViewPresenter {
    fun updateCalibrateResponse(jsonResponse: String?)
    fun handleCalibrateError(error: String)
}
