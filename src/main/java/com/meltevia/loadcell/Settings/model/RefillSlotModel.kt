/*
 * Runs the network calls of a refill flow and routes their replies to a RefillSlotPresenter. Each
 * request method reads the base URL and order data from the "Load_cell_data" preferences, logs a
 * request event, and stores a start timestamp under the endpoint path. It then passes the call to
 * NetworkCall with this object as the callback. handleResponse and handleError pick the endpoint
 * by URL substring, work out the elapsed time from that stored timestamp, log it, and pass the
 * body or the failure to the matching presenter method.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Settings.presenter.RefillSlotPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class RefillSlotModel(context: Context, @Transient private val baseViewPresenter: RefillSlotPresenter) :
    BaseModel(
        context,
        baseViewPresenter
    ),
    BaseModelPresenter {
    /**
     * Reassigned on each request method; it is lateinit, so reading it before any of them has run
     * throws.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Nothing here clears the map, so each logged event also carries keys left by earlier
     * responses; after an /isDoorOpen reply and then a /getImageUrl reply, the image event holds
     * RT, RD, ResponseTime and ResponseData.
     */
    var map = HashMap<String, Any>()
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // The body is read into a string once, before branching; a null body or a read failure
            // lands in the catch and reaches the presenter as a network error.
            val body = response.body()!!
            val data = body.string()
            // Endpoints are tested by substring in this order, and a URL matching none of the four
            // is read and then dropped without any presenter call.
            if (url!!.contains("/isDoorOpen")) {
                // RT is the time since the timestamp that checkDoorOpen stored under the same
                // "/isDoorOpen" key; a null context makes the !! throw into the catch.
                map["RT"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/isDoorOpen") }!!
                map["RD"] = data
                EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)
                baseViewPresenter.updateCheckDoorResponse(data)
            } else if (url!!.contains("/completeOrder")) {
                map["RT"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/completeOrder") }!!
                map["RD"] = data
                EventLogger.addEvent(context!!, Event.COMPLETE_ORDER_RESPONSE, map)
                baseViewPresenter.updateStartRefillResponse(data)
            } else if (url!!.contains("/invoiceOrder")) {
                map["RT"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/invoiceOrder") }!!
                map["RD"] = data
                EventLogger.addEvent(context!!, Event.INVOICE_ORDER_RESPONSE, map)
                baseViewPresenter.updateRefillStatusResponse(data)
            } else if (url!!.contains("/getImageUrl")) {
                // This endpoint logs under ResponseTime and ResponseData rather than RT and RD.
                map["ResponseTime"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/getImageUrl") }!!
                map["ResponseData"] = data
                EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateGetImageUrlListResponse(data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while reading, logging or notifying is reported to the presenter as a
            // network error.
            baseViewPresenter.handleNetworkError()
        }
    }

    /**
     * Failures log only the elapsed time, with no body, before notifying the presenter.
     */
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            if (url!!.contains("/isDoorOpen")) {
                map["RT"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/isDoorOpen") }!!
                EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            } else if (url!!.contains("/completeOrder")) {
                map["RT"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/completeOrder") }!!
                EventLogger.addEvent(context!!, Event.COMPLETE_ORDER_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            } else if (url!!.contains("/invoiceOrder")) {
                map["RT"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/invoiceOrder") }!!
                EventLogger.addEvent(context!!, Event.INVOICE_RESPONSE_RECEIVED, map)
                baseViewPresenter.handleNetworkError()
            } else if (url!!.contains("/getImageUrl")) {
                map["ResponseTime"] =
                    context?.let { CommonUtil.getTimeDifference(it, "/getImageUrl") }!!
                EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_RESPONSE_FAILED, map)
                // Image-list failures go to their own presenter handler; the other three endpoints
                // use handleNetworkError.
                baseViewPresenter.handleGetImageUrlListError()

            }
        } catch (e: Exception) {
            // Exceptions here are only printed, so the presenter is not told.
            e.printStackTrace()
        }
    }

    fun checkDoorOpen() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/isDoorOpen"
        // The session id is added as a query only when a non-empty one is stored, e.g.
        // "<base>/isDoorOpen?session_id=abc".
        if (sp.getString("session_id").isNotEmpty()) {
            url = "${url}?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_REQUEST, HashMap<String, Any>())
        // This key must match the path string handleResponse passes to getTimeDifference, or the
        // logged time is wrong.
        sp.addString("/isDoorOpen", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 15, 15)
    }

    /**
     * Posts the stored refill order id with the slot as refill_id; the reply goes to
     * updateStartRefillResponse.
     */
    fun startRefillCall(slot: String) {
        val reqJson = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = sp.getString("PI_URL") + "/completeOrder"
        reqJson.put("order_id", sp.getString("refill_order_id"))
        reqJson.put("refill_id", slot)
        reqJson.put("txnType", "refill")
        EventLogger.addEvent(context!!, Event.COMPLETE_ORDER_REQUEST, HashMap<String, Any>())
        sp.addString("/completeOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, reqJson.toString(), this, 60, 60)
    }

    /**
     * Sends the same ids as startRefillCall plus the content array to /invoiceOrder; the reply
     * goes to updateRefillStatusResponse.
     */
    fun completeRefill(data: JSONArray, refillId: String) {
        val reqJson = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        reqJson.put("order_id", sp.getString("refill_order_id"))
        reqJson.put("refill_id", refillId)
        reqJson.put("txnType", "refill")
        reqJson.put("content", data)
        val url = sp.getString("PI_URL") + "/invoiceOrder"
        EventLogger.addEvent(context!!, Event.INVOICE_ORDER_REQUEST, HashMap<String, Any>())
        sp.addString("/invoiceOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, reqJson.toString(), this, 60, 60)
    }

    fun getImageUrlList(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = sp.getString("PI_URL") + "/getImageUrl"
        EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_REQUEST, HashMap<String, Any>())
        sp.addString("/getImageUrl", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 60, 60)

    }

}
