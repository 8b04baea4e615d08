/*
 * Sends order-id updates and UPI/Paytm payment-timeout reports, building each request from values
 * in the "Load_cell_data" shared preferences and logging an event around each call. Before calling
 * NetworkCall, each request method stores a timestamp under its endpoint path and passes this
 * model as the callback. That lets handleResponse give the same path to
 * CommonUtil.getTimeDifference to get the response time. Only the /updateOrderId response is
 * handled here; the timeout responses get just the BaseModel handling. sp is reassigned at the
 * start of every request method.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class PaytmModel(context: Context, private val baseViewPresenter: PaytmPresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {
      /**
       * Set at the start of each request method; reading it before any of them has run throws
       * UninitializedPropertyAccessException.
       */
      lateinit var sp: SharedPreferenceHelper
      /**
       * One shared event payload; each handled response overwrites its "RT" value rather than
       * building a fresh map.
       */
      var map = HashMap<String, Any>()
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // The url is matched by substring. A null url throws at !! and is caught below, so no
            // event is logged.
            if (url!!.contains("/updateOrderId")){
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/updateOrderId")
                EventLogger.addEvent(context!!, Event.UPDATE_ORDER_ID_RESPONSE, map)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateOrderId() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Read before order_id is overwritten below, so the request sends the previous id
        // alongside the new one.
        val orderId  = sp.getString("order_id")
        val oldOrderId  = sp.getString("old_order_id")
        var newOrderId =  ""

        // The new order id is the old one followed by this session's order count
        val orderCount  =  sp.getInt(sp.getString("session_id") + "_ordercount")

        // Example: an old_order_id of "A7" with a count of 2 gives "A73" and stores 3; with a
        // count of 0 it gives "A71" and stores 1.
        if(orderCount==0) {
            newOrderId = oldOrderId + "1"
            sp.addInt(sp.getString("session_id") + "_ordercount", 1)
        } else {
            newOrderId = oldOrderId + (orderCount + 1)
            sp.addInt(sp.getString("session_id") + "_ordercount", (orderCount + 1))
        }

        // Saved before the request is sent, so the new id persists even if the call fails.
        sp.addString("order_id", newOrderId)

        // The base comes from the stored "PI_URL", while the timeout methods use CommonUtil.getEnv
        // instead.
        var url = sp.getString("PI_URL") + "/updateOrderId" + "?order_id=" + orderId + "&new_order_id=" + newOrderId

        if(sp.getString("session_id").isNotEmpty()) {
            url = "$url&session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.UPDATE_ORDER_ID_REQUEST, hashMapOf())
        // This key must match the one handleResponse passes to getTimeDifference. Writing it
        // before the request makes the measured time cover the whole round trip.
        sp.addString("/updateOrderId", CommonUtil.getTimeStampinString())
        // Both timeout arguments here are 60, three times the 20 used by the timeout reports.
        NetworkCall().getRequest(
            url,
            this,
            60L,
            60L
        )
    }
    /**
     * Every app's UPI timeout goes to the same /payment/phonepe/timeout endpoint; only the logged
     * event depends on "payment_selected". Any value other than the four matched, including an
     * empty one, is logged as a PhonePe timeout.
     */
    fun sendUpiPaymentStatusTimeout(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
         var url = CommonUtil.getEnv(context!!) + "/payment/phonepe/timeout"
        if(sp.getString("session_id").isNotEmpty()){
            url = "$url?session_id=${sp.getString("session_id")}"
        }
        if(sp.getString("payment_selected")== "googlepay"){
            EventLogger.addEvent(context!!, Event.GOOGLE_PAY_TIMEOUT_STATUS_REQUEST, hashMapOf())
        } else if(sp.getString("payment_selected")== "bhim"){
            EventLogger.addEvent(context!!, Event.BHIM_TIMEOUT_STATUS_REQUEST, hashMapOf())
        }else if(sp.getString("payment_selected")== "whatsapp"){
            EventLogger.addEvent(context!!, Event.WHATAPP_TIMEOUT_STATUS_REQUEST, hashMapOf())
        }else if(sp.getString("payment_selected")== "truecaller"){
            EventLogger.addEvent(context!!, Event.TRUECALLER_TIMEOUT_STATUS_REQUEST, hashMapOf())
        }
        else{
            EventLogger.addEvent(context!!, Event.PHONEPE_TIMEOUT_STATUS_REQUEST, hashMapOf())
        }

        // Stored like the other timestamps, though handleResponse only computes a response time
        // for /updateOrderId.
        sp.addString("/payment/phonepe/timeout", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(
            url,
            data.toString(),
            this,
            20L,
            20L
        )
    }

    /**
     * Posts the array as a string body, adding the session id as the only query parameter when one
     * is stored.
     */
    fun sendPaytmTimeoutStatus(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = CommonUtil.getEnv(context!!) + "/payment/paytm/timeout"
        if(sp.getString("session_id").isNotEmpty()){
            url = "$url?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.PAYTM_TIMEOUT_STATUS_REQUEST, hashMapOf())
        sp.addString("/payment/paytm/timeout", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(
            url,
            data.toString(),
            this,
            20L,
            20L
        )
    }

   
}
