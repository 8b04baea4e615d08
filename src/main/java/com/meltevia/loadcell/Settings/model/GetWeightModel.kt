/*
 * Builds a GET on the stored PI_URL for one tray or one door, adds the session id when one is
 * stored, and hands the raw reply to the presenter method chosen by URL match. Any failure,
 * whether from the network or while reading the reply, reaches the presenter as the same fixed
 * message.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Settings.presenter.GetWeightPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

/**
 * Reads one tray's weight (/getTrayWeight) or the trays of one door (/getActiveWeights).
 */
class GetWeightModel(context: Context, @Transient private val baseViewPresenter: GetWeightPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            val data = response.body()!!.string()
            // The door path is tested before the single-tray path; a reply whose URL matches
            // neither is dropped without notice.
            if (url!!.contains(URL.getAllWeight)) {
                baseViewPresenter.updateGetAllWeightResponse(data)
            } else if (url.contains(URL.getWeight)) {
                baseViewPresenter.updateGetWeightResponse(data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure while reading the body or in the presenter is reported the same way as a
            // network failure.
            baseViewPresenter.handleGetWeightError("Get weight Failed")
        }
    }

    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        // The error text o is not passed on; the presenter always gets the same message.
        baseViewPresenter.handleGetWeightError("Get weight Failed")
    }

    fun getWeight(trayno: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + URL.getWeight + "?tray_id=" + trayno
        if (sp.getString("session_id").isNotEmpty()) {
            url += "&session_id=" + sp.getString("session_id")
        }
        NetworkCall().getRequest(url, this, 15, 15)
    }

    fun getAllWeight(doorId: Int) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + URL.getAllWeight + "?door_id=" + doorId
        if (sp.getString("session_id").isNotEmpty()) {
            url += "&session_id=" + sp.getString("session_id")
        }
        NetworkCall().getRequest(url, this, 15, 15)
    }
}
