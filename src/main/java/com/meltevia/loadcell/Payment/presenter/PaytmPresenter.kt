/*
 * Declares callbacks extending BaseViewPresenter that hand QR, status and refund results to an
 * implementer as strings.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface PaytmPresenter : BaseViewPresenter {
    fun updateQr(res: String?)
    fun handlUpiQRError(error: String)
    fun getUpiQRResponse(res: String?)
    fun getUpiStatus(res: String?)
    fun handleStatusError(error: String)
    fun handleQrError(error: String)
    fun handleUpiStatusError(error: String)
    /**
     * Unlike the other error handlers, this one accepts a nullable string.
     */
    fun handleUpiRefundError(res: String?)
    fun updateStatus(res: String?)
    fun getUpiRefundResponse(res: String?)

}
