/*
 * Registers a phone number as the user for the current order over the network and passes the
 * server's reply to a PhonePresenter. setUserPhone builds a GET URL from values in the
 * Load_cell_data preferences, logs a request event and stores a start timestamp under the endpoint
 * path. handleResponse later finds that path in the URL, logs the elapsed time and body, and
 * forwards the raw body. A failed body read or a network error reaches the presenter as
 * handleNetworkError.
 */
package com.meltevia.loadcell.Otp.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.PhonePresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONException

class PhoneModel(context: Context, @Transient private val baseViewPresenter: PhonePresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    /**
     * This one map is reused for every response, so entries from an earlier reply stay in it when
     * it goes to EventLogger.
     */
    var map: HashMap<String, Any> = HashMap()

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                url!!.contains("/setUserForOrder") -> {
                    // A null body throws NullPointerException, which the IOException catch below
                    // does not handle, so it leaves this method.
                    val res = response.body()?.string() ?: throw NullPointerException()
                    map["RT"] = CommonUtil.getTimeDifference(context ?: throw NullPointerException(),
                        "/setUserForOrder")
                    map["RD"] = res
                    EventLogger.addEvent(context ?: throw NullPointerException(), Event.SET_USER_PHONE_RESPONSE, map)
                    baseViewPresenter.updateUserPhone(res)
                }

            }
        } catch (e: IOException) {
            // A failed body read is reported to the presenter as a network error.
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        try {
            // An exception from the presenter is printed and swallowed, so a failing callback does
            // not throw out of handleError.
            baseViewPresenter.handleNetworkError()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setUserPhone(phone: String?) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") +
                "/setUserForOrder" + "?user_id=" + phone
        // session_id and order_id are added only when non-empty, giving for example
        // user_id=P&session_id=S&order_id=O.
        if (sp.getString("session_id").isNotEmpty()) {
            url += "&session_id=" + sp.getString("session_id")
        }
        if (sp.getString("order_id").isNotEmpty()) {
            url += "&order_id=" + sp.getString("order_id")
        }
        EventLogger.addEvent(context ?: throw NullPointerException(), Event.SET_USER_PHONE_REQUEST, HashMap())
        // This key matches the one handleResponse passes to getTimeDifference, which pairs the
        // reply with this request's start time.
        sp.addString("/setUserForOrder", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 20, 20)
    }
}
