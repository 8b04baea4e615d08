/*
 * Sends a tray calibration request to the host stored as PI_URL and forwards the reply body, or a
 * fixed failure message, to CalibratePresenter. calibrateRequest passes this model to NetworkCall
 * as the callback, so the outcome arrives in handleResponse or handleError. Neither handler looks
 * at the URL.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import com.meltevia.loadcell.Settings.presenter.CalibratePresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONException

class CalibrateModel(context: Context, @Transient private val baseViewPresenter: CalibratePresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // The whole body is passed on as a string. A null body throws at !! and is only
            // printed, so the presenter receives nothing.
            val s = response.body()!!.string()
            baseViewPresenter.updateCalibrateResponse(s)
        } catch (e: Exception) {
            //catch error and print it
            e.printStackTrace()
        }
    }

    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            // Every error is reported as "Calibrate Failed". The error text in o is not passed on.
            baseViewPresenter.handleCalibrateError("Calibrate Failed")
        } catch (e: Exception) {
            //catch error and print it
            e.printStackTrace()
        }
    }


    lateinit var sp : SharedPreferenceHelper

    fun calibrateRequest(trayno : String,weight : String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/calibrate"  + "?tray_no=" + trayno + "&weight=" +weight
        // With a stored session_id the URL is rebuilt with it appended. For example, tray 2,
        // weight 500 and session abc give <PI_URL>/calibrate?tray_no=2&weight=500&session_id=abc.
        if (sp.getString("session_id").length > 0) url = sp.getString("PI_URL") + "/calibrate"  + "?tray_no=" + trayno + "&weight=" +weight+ "&session_id=" + sp.getString("session_id")
        NetworkCall().getRequest(
            url,
            this,
            15,
            15
        ) //call this method to get response from get method
    }
}
