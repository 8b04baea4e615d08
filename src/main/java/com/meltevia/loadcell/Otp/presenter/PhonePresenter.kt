/*
 * Receives PhoneModel's raw setUserForOrder reply or its network failure notice.
 */
package com.meltevia.loadcell.Otp.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface PhonePresenter : BaseViewPresenter {
    fun updateUserPhone(res: String?)
    fun handleNetworkError()
}
