/*
 * Each request method creates sp, builds its URL from the stored PI_URL and order id, and sends it
 * through NetworkCall with this model as the callback. handleResponse then routes each reply by
 * matching its URL. Card-read and eligibility replies reach the presenter as raw strings. The
 * order-id reply is only logged, together with its round-trip time.
 */
package com.meltevia.loadcell.ScanCard.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

/**
 * Qwikcilver card payment: reads a tapped card on the machine's reader (/readCard), checks it can
 * pay the order (/qwikcilverEligibility), and on cancel moves the order to a fresh id
 * (/updateOrderId).
 */
class ScanCardModel(context: Context, private val baseViewPresenter: ScanCardPresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    /**
     * One map is shared by all order-id replies, so RT and RD are overwritten each time.
     */
    var map = HashMap<String, Any>()

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            val responseData = response.body()!!.string()
            when {
                // Paths are matched with contains in this order, and the first match wins.
                url!!.contains("/readCard") -> baseViewPresenter.updateQwikcilverCardRead(responseData)
                url.contains("/qwikcilverEligibility") -> baseViewPresenter.updateQwikcilverEligibility(responseData)
                url.contains(URL.updateOrderId) -> {
                    // RT comes from the timestamp that updateOrderId saved under the same key.
                    map["RT"] = CommonUtil.getTimeDifference(context!!, URL.updateOrderId)
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.UPDATE_ORDER_ID_RESPONSE, map)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing body, a null url or a presenter failure ends up here and is reported like
            // a network error for the matching call.
            handleError(e.message, url)
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        // Without a url the failure cannot be routed, so only the base class handles it.
        if (url == null) return
        if (url.contains("/readCard")) {
            baseViewPresenter.handleQwikcilverCardReadError()
        } else if (url.contains("/qwikcilverEligibility")) {
            baseViewPresenter.handleQwikcilverEligibilityError()
        }
    }

    /**
     * The joiner is "&" when the URL already has a query and "?" when it has none. With no stored
     * session the URL is returned unchanged.
     */
    private fun withSession(url: String, joiner: String): String {
        if (sp.getString("session_id").isNotEmpty()) {
            return url + joiner + "session_id=" + sp.getString("session_id")
        }
        return url
    }

    fun readCard() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = sp.getString("PI_URL") + "/readCard?order_id=" + sp.getString("order_id")
        NetworkCall().getRequest(withSession(url, "&"), this, 15, 15)
    }

    fun qwikcilverEligibility(data: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = withSession(sp.getString("PI_URL") + "/qwikcilverEligibility", "?")
        NetworkCall().postRequest(url, data, this, 60, 60)
    }

    /**
     * Same renaming as PaytmModel.updateOrderId: the new id is old_order_id followed by this
     * session's order count, stored before the request goes out.
     */
    fun updateOrderId() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val orderId = sp.getString("order_id")
        // Example: old_order_id "A100" and a stored count of 2 give count 3 and the new id
        // "A1003".
        val orderCount = sp.getInt(sp.getString("session_id") + "_ordercount") + 1
        val newOrderId = sp.getString("old_order_id") + orderCount
        sp.addInt(sp.getString("session_id") + "_ordercount", orderCount)
        sp.addString("order_id", newOrderId)
        // The request names the old id, read before order_id was overwritten, and the new id.
        val url = sp.getString("PI_URL") + URL.updateOrderId + "?order_id=" + orderId + "&new_order_id=" + newOrderId
        EventLogger.addEvent(context!!, Event.UPDATE_ORDER_ID_REQUEST, HashMap<String, Any>())
        // Saved just before the request is sent, so the reply handler can measure RT from it.
        sp.addString(URL.updateOrderId, CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(withSession(url, "&"), this, 60, 60)
    }
}
