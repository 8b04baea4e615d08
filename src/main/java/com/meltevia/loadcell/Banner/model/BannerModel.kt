/*
 * getBannerList builds a GET from the page type and the stored imei; the reply comes back through
 * handleResponse, which hands the body text to the presenter, while any failure, thrown or
 * reported, reaches handleGetBannerError.
 */
package com.meltevia.loadcell.Banner.model

import android.content.Context

import com.meltevia.loadcell.Banner.presenter.BannerPresenter
import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

/**
 * Fetches the promo banners of a page. URL.getBanners is a full URL, so no base is put in front.
 */
class BannerModel(context: Context, @Transient private val baseViewPresenter: BannerPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // contains rather than equals, since the request URL carries the type and imei query.
            if (url!!.contains(URL.getBanners)) {
                baseViewPresenter.updateGetBannerResponse(response.body()!!.string())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            baseViewPresenter.handleGetBannerError()
        }
    }

    override fun handleError(message: String?, url: String?) {
        super.handleError(message, url)
        baseViewPresenter.handleGetBannerError()
    }

    fun getBannerList(type: String) {
        // sp exists only once this has run.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = URL.getBanners + "?type=" + type + "&imei=" + sp.getString("imei")
        NetworkCall().getRequest(url, this, 30, 30)
    }
}
