package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of AppCheckModel: app upgrade, app version and product image list.
 */
interface AppCheckPresenter : BaseViewPresenter {
    fun updateAppUpgrade(res: String?)
    fun handleAppUpgrade(s: String)
    fun updateSetAppVersion(res: String?)
    fun handleSetAppVersion(s: String)
    fun updateGetImageUrlListResponse(res: String?)
    fun handleGetImageUrlListError()
}
