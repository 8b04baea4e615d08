/*
 * Asks a device at a stored base URL to tare one tray or all trays, and sends the replies to a
 * TarePresenter. Both requests are GETs that add session_id when a non-empty one is stored.
 * Replies are routed by URL: any URL containing /tareTray goes to updateTareResponse, and any
 * other URL goes to updateTareAllResponse. Every error, from either call, reaches the presenter as
 * "Tare Failed".
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Settings.presenter.TarePresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class TareModel(context: Context, @Transient private val baseViewPresenter: TarePresenter) :
    BaseModel(
        context,
        baseViewPresenter
    ),
    BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/tareTray")) {
                val body = response.body()!!
                val data = body.string()
                baseViewPresenter.updateTareResponse(data)
            } else {
                val body = response.body()!!
                val data = body.string()
                baseViewPresenter.updateTareAllResponse(data)
            }
        } catch (e: Exception) {
            // Body read failures are only printed, so the presenter gets no response and no error.
            e.printStackTrace()
        }
    }

    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            baseViewPresenter.handleTareError("Tare Failed")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun tareSingleTray(trayno: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The tray number is added without encoding, e.g. trayno "3" with session "abc" gives
        // "<base>/tareTray?tray_id=3&session_id=abc".
        var url = sp.getString("PI_URL") + "/tareTray" + "?tray_id=" + trayno
        if (sp.getString("session_id").isNotEmpty()) {
            url =
                "${sp.getString("PI_URL")}/tareTray" + "?tray_id=" + trayno + "&session_id=${sp.getString(
                    "session_id"
                )}"
        }
        NetworkCall().getRequest(url, this, 15, 15)
    }
    fun tareAllTray() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/tare"
        if (sp.getString("session_id").isNotEmpty()) {
            url = "${sp.getString("PI_URL")}/tare" + "?session_id=${sp.getString("session_id")}"
        }
        // Tare-all passes much larger timeout values (100, 500) than the single-tray call (15,
        // 15).
        NetworkCall().getRequest(url, this, 100, 500)
    }
}
