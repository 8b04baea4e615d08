/*
 * Two callbacks: the validation reply text, possibly null, or a failed request.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of lazyPayOtpModel's OTP validation.
 */
interface lazyPayOtpPresenter : BaseViewPresenter {
    fun updateLpValidate(res: String?)
    fun handleNetworkError()
}
