/*
 * sendDoorCloseRequest stamps the send time under the check-door path, logs a request event and
 * sends the GET; handleResponse logs the raw reply with the elapsed time read back from that
 * stamp, then reports door_close to the presenter, and handleError reports a failed check.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONObject

/**
 * Asks the controller whether the doors are locked again (/isDoorOpen). The presenter gets
 * door_close as text, so "true" means closed; a failed check reads "False" and is polled again.
 */
class DoorCloseModel(context: Context, private val baseViewPresenter: DoorClosePresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    /**
     * Reused for every reply, so RT and RD are overwritten each time.
     */
    var map = HashMap<String, Any>()

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        var closed = "False"
        try {
            val responseData = response.body()!!.string()
            // The stamp written by sendDoorCloseRequest under the same key is what this difference
            // is measured from.
            map["RT"] = CommonUtil.getTimeDifference(context!!, URL.checkDoorOpenUrl)
            map["RD"] = responseData
            EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)
            // Logging comes before parsing, so a reply without door_close is still recorded.
            // {"door_close":true} yields "true"; a missing key or bad JSON throws and leaves
            // "False".
            closed = JSONObject(responseData).getBoolean("door_close").toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        baseViewPresenter.updateDoorCloseResponse(closed)
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        baseViewPresenter.updateDoorCloseResponse("False")
    }

    fun sendDoorCloseRequest(doorId: Int) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var requestURL = sp.getString("PI_URL") + URL.checkDoorOpenUrl + "?door_id=" + doorId
        if (sp.getString("session_id").isNotEmpty()) {
            // Joined with & because door_id already opened the query; door 3 gives
            // ?door_id=3&session_id= followed by the stored id.
            requestURL += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_REQUEST, HashMap<String, Any>())
        sp.addString(URL.checkDoorOpenUrl, CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(requestURL, this, 15, 15)
    }
}
