/*
 * Sends the order flow's network requests and passes their results to OrderPresenter. Each request
 * method reads the base URL, order id and optional session id from the "Load_cell_data"
 * preferences. It then logs a request event, stores a timestamp under the endpoint path and issues
 * the call with this object as callback. handleResponse and handleError find the endpoint by
 * searching the URL for its path. They then log the response time and body through the shared map
 * and call the matching presenter update or error method.
 */
package com.meltevia.loadcell.order

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

class OrderModel(context: Context, @Transient private val baseViewPresenter: OrderPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Reassigned at the start of every request method before use; handleResponse and handleError
     * never read it.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Shared by all responses and never cleared, so each response event overwrites the RT and RD
     * entries left by the previous one.
     */
    var map = HashMap<String,Any>()

    /**
     * Checks the paths in order and runs only the first match; a URL containing none of them is
     * ignored. The body is read once with string(), which consumes it, so it is kept in
     * responseData for both the log and the presenter.
     */
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                url!!.contains("/initTransaction") -> {
                    val responseData = response.body()!!.string()
                    // The key passed here matches the one initTransaction stored its request
                    // timestamp under, pairing the request with its response for the RT value.
                    map["RT"] = context?.let { CommonUtil.getTimeDifference(it, "/initTransaction") }!!
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.INIT_TRANSACTION_RESPONSE, map)
                    baseViewPresenter.updateInitTransactionResponse(responseData)
                }
                url.contains("/getOrderStatus") -> {
                    val responseData = response.body()!!.string()
                    map["RT"] = context?.let { CommonUtil.getTimeDifference(it, "/getOrderStatus") }!!
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.GET_ORDER_STATUS_RESPONSE, map)
                    baseViewPresenter.updateOrderStatusResponse(responseData)
                }
                // The true argument makes this match, and the two after it, ignore case.
                url.contains("/processOrder", true) -> {
                    val responseData = response.body()!!.string()
                    map["RT"] = context?.let { CommonUtil.getTimeDifference(it, "/processOrder") }!!
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.PROCESS_ORDER_RESPONSE, map)
                    baseViewPresenter.updateProcessOrderResponse(responseData)
                }
                url.contains("/completeOrder", true)->{
                    val responseData = response.body()!!.string()
                    map["RT"] = context?.let { CommonUtil.getTimeDifference(it, "/processOrder") }!!
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.COMPLETE_ORDER_RESPONSE, map)
                    baseViewPresenter.updateCompleteOrder(responseData)
                }
                url.contains("/invoiceOrder", true)->{
                    val responseData = response.body()!!.string()
                    map["RT"] = context?.let { CommonUtil.getTimeDifference(it, "/processOrder") }!!
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.INVOICE_ORDER_RESPONSE, map)
                    baseViewPresenter.updateInvoiceOrder(responseData)
                }
            }
        } catch (e: IOException) {
            // Reading the body with string() can throw IOException; the URL is then matched again
            // so the presenter gets the same error callback handleError would give.
            e.printStackTrace()
            Timber.e(Unit.toString())
            when {
                url!!.contains("/initTransaction") -> {
                    baseViewPresenter.handleInitTransactionError()
                }
                url.contains("/getOrderStatus") -> {
                    baseViewPresenter.handleOrderStatusError()

                }
                url.contains("/processOrder") -> {
                    baseViewPresenter.handleProcessOrderError()

                }
                url.contains("/completeOrder")->{
                    baseViewPresenter.handleCompleteOrderError()

                }
                url.contains("/invoiceOrder")->{
                    baseViewPresenter.handleInvoiceOrderError()

                }
            }
        }

    }

    /**
     * Matches paths case-sensitively in the same order as handleResponse and forwards to the
     * presenter's error method for that endpoint; an unmatched URL does nothing.
     */
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        when {
            url!!.contains("/initTransaction") -> {
                baseViewPresenter.handleInitTransactionError()
            }
            url.contains("/getOrderStatus") -> {
                baseViewPresenter.handleOrderStatusError()
            }
            url.contains("/processOrder") -> {
                baseViewPresenter.handleProcessOrderError()

            }
            url.contains("/completeOrder")->{
                baseViewPresenter.handleCompleteOrderError()

            }
            url.contains("/invoiceOrder")->{
                baseViewPresenter.handleInvoiceOrderError()

            }
        }
    }

    /**
     * Builds a GET URL with the user's phone as user_id. With base B, phone P and session S the
     * result is B/initTransaction?user_id=P&txnType=order&session_id=S.
     */
    fun initTransaction() {
        var url: String
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val userPhone = sp.getString("user_phone")
        url =
            sp.getString("PI_URL") + "/initTransaction" + "?user_id=" + userPhone + "&txnType=order"
        // The session id is appended with & because the query string already began with ?; with an
        // empty session id it is left out.
        if (sp.getString("session_id").isNotEmpty())
            url += "&session_id=" + sp.getString("session_id")
        EventLogger.addEvent(context!!, Event.INIT_TRANSACTION_REQUEST, HashMap<String, Any>())
        // Saved under the endpoint path so handleResponse can look up the same key when the
        // response arrives.
        sp.addString("/initTransaction", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 20, 20)
    }

    /**
     * The stored order id; "" when there is no order to poll.
     */
    val orderid: String
        get() = SharedPreferenceHelper("Load_cell_data", context).getString("order_id")

    /**
     * Only delegates to sendOrderStatusRequest.
     */
    fun getOrderStatus() = sendOrderStatusRequest()

    /**
     * POSTs the stored order id as JSON to getOrderStatus.
     */
    fun sendOrderStatusRequest() {
        val dataJsonObject = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url: String
        url = sp.getString("PI_URL") + "/getOrderStatus"
        dataJsonObject.put("order_id", sp.getString("order_id"))
        // A non-empty session id is sent twice, as the query parameter and as a body field.
        if (sp.getString("session_id").isNotEmpty()) {
            url += "?session_id=" + sp.getString("session_id")
            dataJsonObject.put("session_id", sp.getString("session_id"))
        }
        EventLogger.addEvent(context!!, Event.GET_ORDER_STATUS_REQUEST, HashMap<String, Any>())
        sp.addString("/getOrderStatus", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, dataJsonObject.toString(), this, 15, 15)
    }


    /**
     * POSTs the order id with txnType "order"; the session id, when present, goes into both the
     * body and the query string.
     */
    fun sendProcessOrder() {
        val requestObj = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val order_id = sp.getString("order_id")
        var url: String
        url = sp.getString("PI_URL") + "/processOrder"

        if(sp.getString("session_id").isNotEmpty()){
            requestObj.put("session_id",sp.getString("session_id"))
            url += "?session_id=" + sp.getString("session_id")
        }

        requestObj.put("order_id",order_id)
        requestObj.put("txnType","order")

        EventLogger.addEvent(context!!, Event.PROCESS_ORDER_REQUEST, HashMap<String, Any>())
        sp.addString("/processOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, requestObj.toString(), this, 30, 30)
    }


    /**
     * POSTs the order id, txnType "order" and version "v2".
     */
    fun invoiceOrder() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val order_id = sp.getString("order_id")
        val requestObj = JSONObject()

        requestObj.put("order_id", order_id)
        requestObj.put("txnType","order")
        requestObj.put("version","v2")


        var url: String
        url = sp.getString("PI_URL") + "/invoiceOrder"
        // Unlike the other POST requests, the session id here goes only into the query string,
        // never into the body.
        if(sp.getString("session_id").isNotEmpty()){
            url += "?session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(context!!, Event.INVOICE_ORDER_REQUEST, HashMap<String, Any>())
        sp.addString("/invoiceOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, requestObj.toString(), this, 30, 30)
    }
}
