/*
 * Sends payment requests to a server whose base address is read from shared preferences and hands
 * each reply back to the PaymentPresenter. Each request method rebuilds the preference helper and
 * builds the URL, adding the stored session id when one exists. It then logs a request event,
 * stores a timestamp under the endpoint path and sends through NetworkCall with this object as the
 * callback. handleResponse and handleError then match the request URL against the same paths,
 * record timing and body in the shared map, log a response event and call the matching presenter
 * method.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

class PaymentModel(
    context: Context,
    private val baseViewPresenter: PaymentPresenter
): BaseModel(context, baseViewPresenter) , BaseModelPresenter{


    /**
     * Shared by every reply: each branch overwrites "RT", and successful ones also overwrite "RD".
     * Nothing here clears the map, so an error branch logs whatever "RD" the last successful reply
     * left.
     */
    var map: HashMap<String, Any> = HashMap<String, Any>()
    /**
     * Reassigned at the start of every request method; reading it before any request has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferenceHelper



    override fun handleResponse(response: Response, url : String?) {
        // The base class handles the response first, then the URL decides which endpoint the body
        // belongs to.
        super.handleResponse(response,url)

        try {
            // Branches match by substring, so order matters: a URL ending in "/initPaymentAuth"
            // also contains "/initPayment", which is why the Auth branch is tested first.
            when {
                url!!.contains("/LazyPayEligibility") -> {
                    // The body can be read only once, so it is kept in resp for both the log and
                    // the presenter. An IOException here goes to the catch below, but a null body
                    // throws a null-pointer exception that escapes this method.
                    val resp = response.body()!!.string()
                    // The key passed here is the same path key the matching request method stored
                    // a timestamp under just before sending.
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayEligibility")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.LAZYPAY_ELIGIBITY_RESPONSE,map)
                    baseViewPresenter.updateLpEligibilty(resp)
                }
                url.contains("/initPaymentAuth") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/initPaymentAuth")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.LAZYPAY_INITIATE_RESPONSE,map)
                    baseViewPresenter.updateLpInitiate(resp)
                }
                url.contains("/updatePaymentGateway") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/updatePaymentGateway")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE,map)
                    // Both this endpoint and "/initPayment" report through
                    // updateSendPaymentResponse.
                    baseViewPresenter.updateSendPaymentResponse(resp)
                }
                url.contains("/getStoredCards") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/getStoredCards")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.GET_STORED_CARDS_RESPONSE,map)
                    baseViewPresenter.updateGetStoredCards(resp)
                }
                url.contains("/getWalletAmt") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/getWalletAmt")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.GET_WALLET_AMOUNT_RESPONSE_RECEIVED,map)
                    baseViewPresenter.updateGetWalletAmtResponse(resp)
                }
                url.contains("/initPayment")->{
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/initPayment")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.INIT_PAYMENT_RESPONSE,map)
                    baseViewPresenter.updateSendPaymentResponse(resp)
                }
                url.contains("/processPayment") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/processPayment")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.PROCESS_PAYMENT_RESPONSE,map)
                    baseViewPresenter.updateProcessPaymentResponse(resp)
                }
                url.contains("/completePayment") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/completePayment")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.COMPLETE_PAYMENT_RESPONSE,map)
                    baseViewPresenter.updateCompletePaymentResponse(resp)
                }
                url.contains("/getPaymentStatus") -> {
                    val resp = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getPaymentStatus")
                    map["RD"] = resp
                    EventLogger.addEvent(context!!, Event.GET_PAYMENT_STATUS,map)
                    baseViewPresenter.updateGetPaymentStatus(resp)
                }
            }


        } catch (e: IOException) {
            e.printStackTrace()
            // The empty message reuses the error path below, so the presenter gets the same
            // callback as for a network failure on that endpoint.
            handleError("",url)
        }
    }
    override fun handleError(message: String?, url: String?) {
        // The catch below is broad, so a null url, which makes url!! throw, is printed and
        // otherwise ignored.
        super.handleError(message, url)
        try{
            when {
                url!!.contains("/LazyPayEligibility") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayEligibility")
                    EventLogger.addEvent(context!!, Event.LAZYPAY_ELIGIBITY_RESPONSE,map)
                    baseViewPresenter.handleNetworkError()
                }
                url.contains("/initPaymentAuth") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/initPaymentAuth")
                    EventLogger.addEvent(context!!, Event.LAZYPAY_INITIATE_RESPONSE,map)
                    baseViewPresenter.handleNetworkError()
                }
                url.contains("/updatePaymentGateway") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/updatePaymentGateway")
                    EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE,map)
                    baseViewPresenter.handleNetworkError()
                }
                url.contains("/getStoredCards") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/getStoredCards")
                    EventLogger.addEvent(context!!, Event.GET_STORED_CARDS_RESPONSE,map)
                    baseViewPresenter.handleNetworkError()
                }
                // From here on the branches only update "RT" and log no event before notifying the
                // presenter.
                url.contains("/getWalletAmt") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/getWalletAmt")
                    baseViewPresenter.handleNetworkError()
                }
                url.contains("/initPayment")->{
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/initPayment")
                    baseViewPresenter.handleNetworkError()
                }
                url.contains("/processPayment") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/processPayment")
                    // Only "/processPayment" has its own failure callback; every other endpoint
                    // goes to handleNetworkError.
                    baseViewPresenter.handleProcessPaymentError()
                }
                url.contains("/completePayment") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/completePayment")
                    baseViewPresenter.handleNetworkError()
                }
                url.contains("/getPaymentStatus") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getPaymentStatus")
                    baseViewPresenter.handleNetworkError()
                }


            }

        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }

    }




    /**
     * Unlike the other requests, no timestamp is stored, and no branch in handleResponse or
     * handleError matches "/startCam", so its reply reaches only the base class handling.
     */
    fun startCamera(){
        sp = SharedPreferenceHelper("Load_cell_data",context)
        // A local map that shadows the field, so this event carries no earlier RT or RD values.
        val map = HashMap<String, Any>()
        EventLogger.addEvent(context!!, Event.START_CAM, map)
        var api = "${sp.getString("PI_URL")}/startCam?order_id=${sp.getString("order_id")}"
        // The session id is appended only when the stored value is non-empty; otherwise the URL
        // keeps only order_id.
        if (sp.getString("session_id").isNotEmpty()) {
            api = "${sp.getString("PI_URL")}/startCam?order_id=${sp.getString("order_id")}&session_id=${sp.getString("session_id")}"
        }
        NetworkCall().getRequest(api, this,60,10)
    }

    fun getWalletBalance(data:JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data",context)

        // With a session id, the result is "<PI_URL>/getWalletAmt?session_id=<id>"; without one,
        // there is no query string.
        var api = "${sp.getString("PI_URL")}/getWalletAmt"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.GET_WALLET_AMOUNT_REQUEST_SENT, HashMap())
        // The timestamp is stored before the request is sent, so it exists by the time either
        // callback reads this key.
        sp.addString("/getWalletAmt", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, data.toString(), this,30,30)
    }



    fun lazyPayEligibility(data: JSONArray){
        sp = SharedPreferenceHelper("Load_cell_data",context)

        var api = "${sp.getString("PI_URL")}/LazyPayEligibility"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.LAZYPAY_ELIGIBITY_REQUEST, HashMap())
        sp.addString("/LazyPayEligibility", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, data.toString(), this,60,60)
    }

    fun getStoredCards(phone: String){
        sp = SharedPreferenceHelper("Load_cell_data",context)
        // The phone number is URL-encoded because it goes straight into the query string. A
        // leading "+" becomes "%2B", for example.
        var api = "${sp.getString("PI_URL")}/getStoredCards?mobile=${URLEncoder.encode(phone, "UTF-8")}"
        if (sp.getString("session_id")
                .isNotEmpty()) {
            // "&" is used instead of "?" because the mobile parameter has already started the
            // query string.
            api += "&session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.GET_STORED_CARDS_REQUEST, HashMap())
        sp.addString("/getStoredCards", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(api, this,60,60)

    }


    fun lazyPayInitiate(data:JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data",context)

        var api = "${sp.getString("PI_URL")}/initPaymentAuth"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.LAZYPAY_INITIATE_REQUEST, HashMap())
        sp.addString("/initPaymentAuth", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, data.toString(), this,60,60)
    }



    /**
     * Passes an empty JSONObject; initPayment builds its request body from stored preferences.
     */
    fun sendPaymentGateway(payment: String){
        val data = JSONObject()
        initPayment(payment, data)
    }



    fun initPayment(payment_gateway: String, data:JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data",context)

        val jsonBody = JSONObject()
        jsonBody.put("order_id", sp.getString("order_id"))
        jsonBody.put("payment_gateway",payment_gateway)
        jsonBody.put("pre_auth_amount", sp.getString("amount_to_debit").toDouble())
        jsonBody.put("user_id", sp.getString("user_phone"))

        var api = "${sp.getString("PI_URL")}/initPayment"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.INIT_PAYMENT_REQUEST, HashMap())
        sp.addString("/initPayment", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, jsonBody.toString(), this,60,60)
    }



    fun getPaymentStatus(payment_gateway: String, data: JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data",context)

        val jsonBody = JSONObject()
        jsonBody.put("order_id", sp.getString("order_id"))
        jsonBody.put("payment_gateway",payment_gateway)
        jsonBody.put("user_id", sp.getString("user_phone"))
        // Sends the same fields as initPayment, with the amount taken from "amount_to_debit".
        jsonBody.put("pre_auth_amount", sp.getString("amount_to_debit").toDouble())

        var api = "${sp.getString("PI_URL")}/getPaymentStatus"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.GET_PAYMENT_STATUS, HashMap())
        sp.addString("/getPaymentStatus", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, jsonBody.toString(), this,60,60)

    }

    fun processPayment(payment_gateway: String,data: JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data",context)

        val jsonBody = JSONObject()
        jsonBody.put("order_id", sp.getString("order_id"))
        jsonBody.put("payment_gateway",payment_gateway)
        // This is the only request whose pre_auth_amount is taken from "calculated_price" instead
        // of "amount_to_debit".
        jsonBody.put("pre_auth_amount",sp.getString("calculated_price").toDouble())
        jsonBody.put("user_id", sp.getString("user_phone"))

        var api = "${sp.getString("PI_URL")}/processPayment"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(context!!, Event.PROCESS_PAYMENT, HashMap())
        sp.addString("/processPayment", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, jsonBody.toString(), this,60,60)


    }

    fun completePayment(payment_gateway: String,data: JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data",context)

        val jsonBody = JSONObject()
        jsonBody.put("order_id", sp.getString("order_id"))
        jsonBody.put("payment_gateway",payment_gateway)
        // The amount is parsed the same way as in initPayment, so a non-numeric stored value
        // throws before any request is sent.
        jsonBody.put("pre_auth_amount", sp.getString("amount_to_debit").toDouble())
        jsonBody.put("user_id", sp.getString("user_phone"))

        var api = "${sp.getString("PI_URL")}/completePayment"
        if (sp.getString("session_id").isNotEmpty()) {
            api += "?session_id=${sp.getString("session_id")}"
        }
        // The request event is logged and the time is stored before sending; the reply is handled
        // by the "/completePayment" branch above.
        EventLogger.addEvent(context!!, Event.COMPELTE_PAYMENT, HashMap())
        sp.addString("/completePayment", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(api, jsonBody.toString(),  this,60, 60)

    }




}
