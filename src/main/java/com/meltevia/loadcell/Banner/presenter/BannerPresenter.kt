package com.meltevia.loadcell.Banner.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of BannerModel: a JSON object of banner file name to image URL.
 */
interface BannerPresenter : BaseViewPresenter {
    fun updateGetBannerResponse(res: String)
    fun handleGetBannerError()
}
