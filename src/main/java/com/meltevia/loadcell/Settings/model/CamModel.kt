package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

/**
 * Keeps the camera Pi alive with /pingCam on camera_url. CamPresenter has no callbacks; NetworkCall
 * already logs each outcome, so the reply is only closed.
 */
class CamModel(context: Context, @Transient private val baseViewPresenter: CamPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        response.body()?.close()
    }

    fun pingCam() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().getRequest(sp.getString("camera_url") + URL.pingCam, this, 10, 10)
    }
}
