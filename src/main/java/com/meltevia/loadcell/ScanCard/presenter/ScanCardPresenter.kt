/*
 * Callbacks receive the raw reply body as a string. The error callbacks take no argument, so no
 * failure detail reaches them.
 */
package com.meltevia.loadcell.ScanCard.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of ScanCardModel: card reads and card eligibility.
 */
interface ScanCardPresenter : BaseViewPresenter {
    fun updateQwikcilverInitiate(response: String)
    fun updateQwikcilverCardRead(response: String)
    fun handleQwikcilverCardReadError()
    fun updateQwikcilverEligibility(response: String)
    fun handleQwikcilverEligibilityError()
}
