/*
 * Sends the OTP and MPIN authentication requests, the access-code order lookup and the VIP card
 * lookup to a server whose base URL is read from shared preferences, and routes each reply back to
 * the OtpPresenter. Each request method opens the preference store, builds a URL with an optional
 * session_id, may log a request event, and hands the call to NetworkCall with this model as the
 * callback. handleResponse and handleError receive an apiTag and choose a presenter method by the
 * endpoint path it contains. Some requests store a start time under their endpoint path, so the
 * response branch can log the elapsed time together with the parsed JSON.
 */
package com.meltevia.loadcell.Otp.model

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class OtpModel(context: Context, @Transient private val baseViewPresenter: OtpPresenter) :
        BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Every request method assigns this. handleResponse's /setAuth branch therefore needs one of
     * them to have run on this instance first; otherwise it throws
     * UninitializedPropertyAccessException, which the catch turns into handleMPINOtpError.
     */
    lateinit var sp: SharedPreferenceHelper

    /**
     * Gson name mapping for the reply's "status" key.
     */
    @SerializedName("status")
    var isStatus: Boolean = false

    @SerializedName("otp")
    var otp: Int = 0

    /**
     * Event payload kept across responses. Branches that set RT (from getTimeDifference) and RD
     * (the parsed JSON) overwrite those keys, while the /completeSetAuth and /completeAuth
     * branches log the map as it stands.
     */
    var map = HashMap<String, Any>()

    /**
     * Shows only the two Gson-mapped fields, each value in single quotes, e.g. {otp = '0',status =
     * 'false'}.
     */
    override fun toString(): String {
        return ("{" +
                "otp = '" + otp + '\'' +
                ",status = '" + isStatus + '\'' +
                "}")
    }

    /**
     * Tests the tag against the endpoint paths in turn and takes the first match. Each branch
     * reads the body once, as a string, because an OkHttp response body can be consumed only once.
     */
    override fun handleResponse(response: Response, apiTag: String?) {
        super.handleResponse(response, apiTag)

        try {

            if (apiTag!!.contains("/v2/getOrderByAccessCode")) {
                val body = response.body()!!
                val body_source = body.string()
                val jsonObject = JSONObject(body_source)

                map["RT"] = CommonUtil.getTimeDifference(context!!, "/v2/getOrderByAccessCode")
                map["RD"] = jsonObject
                EventLogger.addEvent(context!!, Event.GET_ACCESS_CODE_ORDER_RESPONSE_RECEIVED, map)

                baseViewPresenter.updateGetAccessCodeData(jsonObject)

            } else if (apiTag.contains("/getVipCardDetails")) {
                // The VIP card reply goes to the presenter as the raw string, unparsed and with no
                // event logged.
                baseViewPresenter.updateVipCardResponse(response.body()!!.string())

            } else if (apiTag.contains("/initAuth")) {
                val body = response.body()!!
                val body_source = body.string()
                val jsonObject = JSONObject(body_source)

                map["RT"] = CommonUtil.getTimeDifference(context!!, "/initAuth")
                map["RD"] = jsonObject
                EventLogger.addEvent(context!!, Event.INIT_AUTH_RESPONSE_RECEIVED, map)

                baseViewPresenter.updateInitAuthResponse(jsonObject)

            } else if (apiTag.contains("/setAuth")) {
                val body = response.body()!!
                val body_source = body.string()
                val jsonObject = JSONObject(body_source)

                map["RT"] = CommonUtil.getTimeDifference(context!!, "/setAuth")
                map["RD"] = jsonObject
                // send_mpin_otp holds the page last stored by sendMpinOtp or submitMPIN. Only
                // "otp" logs as a first-time OTP; any other value, such as "mpin_reset_otp" or
                // "submit", logs as a reset.
                if (sp.getString("send_mpin_otp") == "otp") {
                    EventLogger.addEvent(context!!, Event.MPIN_OTP_RESPONSE_RECEIVED, map)
                } else {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_RESPONSE_RECEIVED, map)
                }

                baseViewPresenter.updateMPINOtpResponse(jsonObject)

            } else if (apiTag.contains("/completeSetAuth")) {
                val body = response.body()!!
                val body_source = body.string()
                val jsonObject = JSONObject(body_source)

                EventLogger.addEvent(context!!, Event.COMPLETE_SET_AUTH, map)

                baseViewPresenter.updateSubmitMPINResponse(jsonObject)

            } else if (apiTag.contains("/completeAuth")) {
                val body = response.body()!!
                val body_source = body.string()

                val jsonObject = JSONObject(body_source)
                EventLogger.addEvent(context!!, Event.COMPLETE_AUTH, map)
                baseViewPresenter.updateOtpResponse(jsonObject)
            }
        } catch (e: Exception) {
            // Reached on a null body, unparsable JSON, or a throwing logger or presenter call. The
            // same tag picks that endpoint's error callback, and a tag that matches none of them
            // only prints the trace.
            if (apiTag!!.contains("/v2/getOrderByAccessCode")) {
                baseViewPresenter.handleAccessCodeDataError()
            } else if (apiTag.contains("/initAuth")) {
                baseViewPresenter.initAuthError()
            }
            else if (apiTag.contains("/completeSetAuth")) {
                baseViewPresenter.handleSubmitMPINError()
            }
            else if (apiTag.contains("/setAuth")) {
                baseViewPresenter.handleMPINOtpError()
            }
            else if (apiTag.contains("/getVipCardDetails")) {
                baseViewPresenter.handleVipCardError()
            }
            else if (apiTag.contains("/completeAuth")) {
                baseViewPresenter.handleOtpError()
            }


            e.printStackTrace()

        }

    }

    /**
     * Mirrors the catch in handleResponse, so each endpoint reaches one error callback whether the
     * failure is reported here or raised while handling the response.
     */
    override fun handleError(error: String?, apiTag: String?) {
        super.handleError(error, apiTag)

        try {
            if (apiTag!!.contains("/initAuth")) {
                baseViewPresenter.initAuthError()
            } else if (apiTag.contains("/setAuth")) {
                baseViewPresenter.handleMPINOtpError()
            }
            else if (apiTag.contains("/completeSetAuth")) {
                baseViewPresenter.handleSubmitMPINError()
            }
            else if (apiTag.contains("/v2/getOrderByAccessCode")) {
                baseViewPresenter.handleAccessCodeDataError()
            }
            else if (apiTag.contains("/getVipCardDetails")) {
                baseViewPresenter.handleVipCardError()
            }
            else if (apiTag.contains("/completeAuth")) {
                baseViewPresenter.handleOtpError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Posts the caller's data string to /completeSetAuth unchanged, with no start time stored.
     * imei is already in the query, so session_id is joined with "&", e.g.
     * <PI_URL>/completeSetAuth?imei=I&session_id=S; an empty session_id leaves the URL ending
     * after imei.
     */
    fun submitMPIN(data: String, page: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var URL = sp.getString("PI_URL") + "/completeSetAuth" + "?" + "imei" + "=" + sp.getString("imei")
        sp.addString("send_mpin_otp", page)
        if(sp.getString("session_id").length > 0){
            URL += "&" + "session_id" + "=" + sp.getString("session_id")
        }
        // page is stored under both send_mpin_otp and submit_mpin_call. "submit" selects the
        // submit event, and any other value logs the reset event.
        sp.addString("submit_mpin_call", page)
        if (page == "submit") {
            EventLogger.addEvent(context!!, Event.SUBMIT_MPIN_REQUEST_SENT, HashMap())
        } else {
            EventLogger.addEvent(context!!, Event.RESET_SUBMIT_MPIN_REQUEST_SENT, HashMap())
        }

        NetworkCall().postRequest(URL, data, this, 30, 30)
    }

    /**
     * Posts {"user_id": phone} to /setAuth. Here session_id is the first query parameter, so it is
     * joined with "?".
     */
    fun sendMpinOtp(phone: String, page: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var URL = sp.getString("PI_URL") + "/setAuth"
        if(sp.getString("session_id").length > 0){
            URL += "?" + "session_id" + "=" + sp.getString("session_id")
        }
        sp.addString("send_mpin_otp", page)
        // A page other than "otp" or "mpin_reset_otp" still sends the request but logs no request
        // event.
        if (page == "otp") {
            EventLogger.addEvent(context!!, Event.MPIN_OTP_REQUEST_SENT, HashMap())
        } else if (page == "mpin_reset_otp") {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_REQUEST_SENT, HashMap())
        }
        val postData = JSONObject()
        postData.put("user_id", phone)
        // The /setAuth response branch measures its RT entry against this start time.
        sp.addString("/setAuth",CommonUtil.getTimeStampinString())
        val networkCall = NetworkCall()
        networkCall.postRequest(URL, postData.toString(), this, 30, 30)

    }


    fun getAccessCodeOrderData(access_code: String){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // access_code and imei are concatenated into the query exactly as given.
        var URL = sp.getString("PI_URL") + "/v2/getOrderByAccessCode" + "?"+ "access_code"+ "=" +access_code+ "&"+"imei"+"="+sp.getString("imei")
        if(sp.getString("session_id").length > 0){
            URL += "&" + "session_id" + "=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.GET_ACCESS_CODE_ORDER_REQUEST_SENT, HashMap())
        // request start time, read back by getTimeDifference when the response arrives
        sp.addString("/v2/getOrderByAccessCode",CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(URL, this,30,30)
    }

    /**
     * Asks the machine's VIP card reader for the card now on it; the reply carries status, msg and
     * data.{mobile, card_number, state, name, info}.
     */
    fun getVipCardDetails() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var URL = sp.getString("PI_URL") + "/getVipCardDetails" + "?" + "imei" + "=" + sp.getString("imei")
        if(sp.getString("session_id").length > 0){
            URL += "&" + "session_id" + "=" + sp.getString("session_id")
        }
        NetworkCall().getRequest(URL, this, 30, 30)
    }

    /**
     * Posts user_id and txnType to /initAuth and stores the start time under "/initAuth" for the
     * response's RT entry.
     */
    fun initAuth(mobileNo: String, txnType: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var URL = sp.getString("PI_URL") + "/initAuth"
        if(sp.getString("session_id").length > 0){
            URL += "?" + "session_id" + "=" + sp.getString("session_id")
        }
        val postData = JSONObject()
        postData.put("user_id", mobileNo)
        postData.put("txnType",txnType)
        EventLogger.addEvent(context!!, Event.INIT_AUTH, HashMap())
        sp.addString("/initAuth",CommonUtil.getTimeStampinString())
        val networkCall = NetworkCall()
        networkCall.postRequest(URL, postData.toString(), this, 30, 30)

    }

    /**
     * JSONObject.put can raise JSONException. Posts user_id, txnType and a fixed wallet value of 1
     * to /completeAuth, and writes its start time under the "/initAuth" key.
     */
    @Throws(JSONException::class)
    fun completeAuth(mobileNo: String, txnType: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var URL = sp.getString("PI_URL") + "/completeAuth"
        if(sp.getString("session_id").length > 0){
            URL += "?" + "session_id" + "=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.COMPLETE_AUTH, HashMap())
        val postData = JSONObject()
        postData.put("user_id", mobileNo)
        postData.put("wallet",1)
        postData.put("txnType",txnType)
        sp.addString("/initAuth",CommonUtil.getTimeStampinString())
        val networkCall = NetworkCall()
        networkCall.postRequest(URL, postData.toString(), this, 30, 30)

    }

}
