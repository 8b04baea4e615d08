/*
 * Builds refill-screen request URLs from values kept in the "Load_cell_data" preference store and
 * sends them through NetworkCall, passing itself as the callback. handleResponse and handleError
 * forward the outcome to RefillPresenter, choosing the presenter method by which path the request
 * URL contains. Both run the BaseModel version first. Most requests append session_id only when
 * the stored value is non-empty. The order, invoice and transaction requests also log an event and
 * store a timestamp under their path before sending. There is no branch here for exitRefill,
 * exitSettings, completeOrder or invoiceOrder, so nothing is forwarded to the presenter for those.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException
import java.util.HashMap

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class RefillModel(context: Context, @Transient private val baseViewPresenter: RefillPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Reassigned at the start of every request method, so reading it before any request has been
     * made throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferenceHelper


    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        // The base handling runs before the presenter is told, whichever branch follows.
        super.handleResponse(response, url)
        try {
            // A null url is turned into an exception inside the try, so it is only printed and no
            // presenter method is called.
            if(url==null)
                throw NullPointerException()
            // The first matching substring wins, and query strings don't affect the match, so
            // "<PI_URL>/isDoorOpen?session_id=s1" still lands in this branch.
            if (url.contains("/isDoorOpen")) {
                // string() consumes the body, and the !! throws when the body is null; either
                // failure is caught below and only printed.
                baseViewPresenter.updateCheckDoorResponse(response.body()!!.string())
            } else if (url.contains("/getTrayData")) {
                baseViewPresenter.updateGetTrayData(response.body()!!.string())
            } else if (url.contains("/status/capture")) {
                baseViewPresenter.updatePingCapture(response.body()!!.string())
            } else if (url.contains("/initTransaction")) {
                baseViewPresenter.updateInitTransaction(response.body()!!.string())
            } else if (url.contains("/processOrder")) {
                baseViewPresenter.updateProcessOrder(response.body()!!.string())
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            if(url==null)
                throw NullPointerException()
            if (url.contains("/isDoorOpen")) {
                // Each endpoint maps to a fixed message, and the o argument is not forwarded.
                baseViewPresenter.handleCheckDoorError("Open door check failed")
            } else if (url.contains("/getTrayData")) {
                baseViewPresenter.handleTrayDataError("Unable to fetch details")
            } else if (url.contains("/status/capture")) {
                baseViewPresenter.handlePingCaptureError("Cannot reach server")
            } else if (url.contains("/initTransaction")) {
                baseViewPresenter.handleInitTxnError("Network Error")
            } else if (url.contains("/processOrder")) {
                baseViewPresenter.handleProcessOrderError("Error creating transaction")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
        Api to fetch tray data
     */

    fun getTrayData(phone: String){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // With phone "123" this gives "<PI_URL>/getTrayData?user_id=123", and a stored session
        // "s1" turns it into "...?user_id=123&session_id=s1".
        var url="${sp.getString("PI_URL")}/getTrayData?user_id=${phone}"
        if(sp.getString("session_id").isNotEmpty())
            url="${sp.getString("PI_URL")}/getTrayData?user_id=${phone}&session_id=${sp.getString("session_id")}"
        // The reply returns through this object's handleResponse or handleError, which is why the
        // model passes itself.
        NetworkCall().getRequest(url, this, 60L, 60L)
    }

    /*
        Api to exit refill
     */

    fun exitRefill(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url="${sp.getString("PI_URL")}/exitRefill"
        if(sp.getString("session_id").isNotEmpty())
            // The session id is the only query parameter here, so it starts with "?" rather than
            // "&".
            url="${sp.getString("PI_URL")}/exitRefill"+
                    "?session_id=${sp.getString("session_id")}"
        NetworkCall().getRequest(url, this, 60L, 60L)
    }

    /*
        Api to exit settings
     */

    fun exitSettings(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url="${sp.getString("PI_URL")}/exitSettings"
        if(sp.getString("session_id").isNotEmpty())
            url="${sp.getString("PI_URL")}/exitSettings"+
                "?session_id=${sp.getString("session_id")}"
        NetworkCall().getRequest(url, this, 60L, 60L)
    }

    /*
        Api to check if door is open
     */
    fun checkDoorOpen() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url=sp.getString("PI_URL") + "/isDoorOpen"
        if(sp.getString("session_id").isNotEmpty())
            url=sp.getString("PI_URL") + "/isDoorOpen"+"?session_id="+sp.getString("session_id")

        // This call uses 15 for both numeric arguments, where the tray and exit calls use 60.
        NetworkCall().getRequest(url, this, 15, 15)
    }

    /*
        Api to ping the capture status
     */
    fun getStatusCapture() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The base address comes from CommonUtil.getEnv rather than PI_URL, and context!! throws
        // if the context is null.
        var url =  CommonUtil.getEnv(context!!) + "/status/capture" + "?imei=" + sp.getString("imei")+"&type=tab"
        if(sp.getString("session_id").isNotEmpty())
            url=CommonUtil.getEnv(context!!) + "/status/capture" + "?imei=" + sp.getString("imei")+ "&type=tab" +"&session_id="+sp.getString("session_id")
        NetworkCall().getRequest(url, this, 5, 5)
    }

    /*
        Api to init transaction
     */
    fun initTransaction() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The user id comes from the stored agent phone, and this URL never carries session_id.
        val phone: String = sp.getString("refill_agent_phone")
        var url =  sp.getString("PI_URL") + "/initTransaction"
        url+= "?user_id=" + phone + "&txnType=refill"
        EventLogger.addEvent(context!!, Event.INIT_TRANSACTION_REQUEST, HashMap<String, String>())
        // The timestamp is stored under the path itself as its key, so each new call overwrites
        // the previous one.
        sp.addString("/initTransaction", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 20, 20)
    }

    /*
        Api to process order
     */
    @Throws(JSONException::class)
    fun sendProcessOrder(order_id: String) {
        val reqJson=JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = sp.getString("PI_URL")+"/processOrder"
        // The order id travels in the JSON body, and this URL has no session_id.
        reqJson.put("order_id",order_id)
        EventLogger.addEvent(context!!, Event.PROCESS_ORDER_REQUEST, HashMap<String, String>())
        sp.addString("/processOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,reqJson.toString(),this, 30, 30)
        }

    /*
        Api to complete order
     */
    @Throws(JSONException::class)
    fun completeOrder() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The order id is read from the store, not passed in, so it has to be saved before this
        // runs.
        val order_id = sp.getString("order_id")
        val reqJson = JSONObject()
        reqJson.put("order_id", order_id)
        var url= sp.getString("PI_URL") + "/completeOrder"
        if(sp.getString("session_id").isNotEmpty())
            // The URL has no query yet, so the session id starts it with "?".
            url+="?session_id="+sp.getString("session_id")
        EventLogger.addEvent(context!!, Event.COMPLETE_ORDER_REQUEST, HashMap<String, String>())
        sp.addString("/completeOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,reqJson.toString(),this, 30, 30)
    }

    /*
        Api to invoice order
     */

    @Throws(JSONException::class)
    fun invoiceOrder(psku_json: JSONObject) {
        val reqJson=JSONObject()
        // When "sku_json" is missing, optJSONObject returns null and the chained optString call
        // throws a NullPointerException before any request is sent.
        reqJson.put("order_id",psku_json.optJSONObject("sku_json").optString("orderId"))
        // The whole input object is nested under "proposed_sku_json", alongside the order id taken
        // from inside it.
        reqJson.put("proposed_sku_json",psku_json)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url= sp.getString("PI_URL") + "/invoiceOrder"
        if(sp.getString("session_id").isNotEmpty())
            url+="?session_id="+sp.getString("session_id")
        EventLogger.addEvent(context!!, Event.INVOICE_ORDER_REQUEST, HashMap<String, String>())
        sp.addString("/invoiceOrder", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,reqJson.toString(),this, 30, 30)
    }
}
