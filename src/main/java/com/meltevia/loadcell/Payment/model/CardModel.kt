/*
 * Sends card payment, card deletion and payment completion requests and routes each reply to the
 * matching CardPresenter callback. Each request method reads the base URL and session values from
 * the Load_cell_data preferences, logs a request event, stores a timestamp under its endpoint path
 * and starts a NetworkCall with this model as receiver. handleResponse and handleError choose a
 * callback by testing the URL for endpoint substrings in a fixed order, so the first match wins.
 * Replies from /v2/payByCard and /processPayment both go to updatePayByCardResponse.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.CardPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class CardModel(context: Context, @Transient private val baseViewPresenter: CardPresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {

    /**
     * Each request method assigns this afresh; reading it before any request has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * One map is reused for every response event, and the pay branches write RT and RD while the
     * others write ResponseTime and ResponseData, so keys from earlier replies remain.
     */
    var map: HashMap<String, Any> = HashMap()
    /**
     * The same string builds the delete URL and recognises its reply, so both stay in step.
     */
    private val deleteCard = "/deleteCard"

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                // url!! throws on a null url; a URL matching none of these substrings is ignored.
                url!!.contains("/v2/payByCard") -> {
                    // A null body throws NullPointerException, which the IOException catch does
                    // not cover, so it leaves this method.
                    val res = response.body()?.string() ?: throw NullPointerException()
                    map["RT"] = CommonUtil.getTimeDifference(context ?: throw NullPointerException(),
                        "/v2/payByCard")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context ?: throw NullPointerException(),
                        Event.JUSPAY_WEBVIEW_RESPONSE_RECEIVED,
                        map
                    )
                    baseViewPresenter.updatePayByCardResponse(res)
                }

                url.contains("/processPayment") -> {
                    val res = response.body()?.string() ?: throw NullPointerException()
                    map["RT"] = CommonUtil.getTimeDifference(context ?: throw NullPointerException(),
                        "/processPayment")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context ?: throw NullPointerException(),
                        Event.JUSPAY_WEBVIEW_RESPONSE_RECEIVED,
                        map
                    )
                    baseViewPresenter.updatePayByCardResponse(res)
                }

                url.contains(deleteCard) -> {
                    val res = response.body()?.string() ?: throw NullPointerException()
                    map["ResponseTime"] = CommonUtil.getTimeDifference(context ?: throw NullPointerException(),
                        "/v2/payByCard")
                    map["ResponseData"] = res
                    EventLogger.addEvent(context ?: throw NullPointerException(), Event.DELETE_CARD_RESPONSE, map)
                    baseViewPresenter.updateDeleteCardResponse(res)
                }

                url.contains("/completePayment") -> {
                    val res = response.body()?.string() ?: throw NullPointerException()
                    map["ResponseTime"] = CommonUtil.getTimeDifference(context ?: throw NullPointerException(),
                        "/completePayment")
                    map["ResponseData"] = res
                    EventLogger.addEvent(context ?: throw NullPointerException(), Event.COMPELTE_PAYMENT, map)
                    baseViewPresenter.updateCompletePayment(res)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // If reading the body fails, the same URL order picks the error callback, for example
            // a /deleteCard URL calls handleDeleteCardError.
            when {
                url!!.contains("/v2/payByCard") -> baseViewPresenter.handlePayByCardError()
                url.contains("/processPayment") -> baseViewPresenter.handlePayByCardError()
                url.contains(deleteCard) -> baseViewPresenter.handleDeleteCardError()
                url.contains("/completePayment") -> baseViewPresenter.handleCompletePaymentError()
            }
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        // The same URL match as in handleResponse picks the error callback.
        when {
            // Here url!! is not inside a try, and a URL matching no branch calls no callback.
            url!!.contains("/v2/payByCard") -> {
                baseViewPresenter.handlePayByCardError()
            }

            url.contains("/processPayment") -> {
                baseViewPresenter.handlePayByCardError()
            }

            url.contains(deleteCard) -> {
                baseViewPresenter.handleDeleteCardError()
            }

            url.contains("/completePayment") -> {
                baseViewPresenter.handleCompletePaymentError()
            }
        }
    }

    @Throws(JSONException::class)
    fun payByCard(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The request goes to /processPayment with session_id as its only query parameter when
        // set, for example base/processPayment?session_id=S.
        var url = sp.getString("PI_URL") + "/processPayment"
        url += if (sp.getString("session_id").isNotEmpty()) {
            "?session_id=${sp.getString("session_id")}"
        } else {
            ""
        }
        EventLogger.addEvent(context ?: throw NullPointerException(), Event.JUSPAY_WEBVIEW_REQUEST_SENT, HashMap())
        sp.addString("/processPayment", CommonUtil.getTimeStampinString())
        val reqBody = JSONObject()
        reqBody.put("order_id", sp.getString("order_id"))
        reqBody.put("payment_gateway", "juspay")
        // amount_to_debit must parse as a number, so "150.5" becomes 150.5; an empty or
        // non-numeric value throws NumberFormatException after the request event and timestamp are
        // recorded but before anything is sent.
        reqBody.put("pre_auth_amount", sp.getString("amount_to_debit").toDouble())
        reqBody.put("user_id", sp.getString("user_phone"))
        // The caller's JSON is nested whole under data.
        reqBody.put("data", data)
        NetworkCall().postRequest(url, reqBody.toString(), this, 30, 30)
    }

    fun deleteCard(cardToken: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // card_token is the first query parameter, so session_id follows with &, as in
        // /deleteCard?card_token=T&session_id=S.
        var url = sp.getString("PI_URL") + deleteCard + "?card_token=$cardToken"
        url += if (sp.getString("session_id").isNotEmpty()) {
            "&session_id=${sp.getString("session_id")}"
        } else {
            ""
        }
        EventLogger.addEvent(context ?: throw NullPointerException(), Event.DELETE_CARD_REQUEST, HashMap())
        sp.addString(deleteCard, CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 30)
    }

    @Throws(JSONException::class)
    fun completePayment(payment_gateway: String, data: JSONObject, order_id: String?) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val reqBody = JSONObject()
        // order_id comes from the caller here rather than from preferences.
        reqBody.put("order_id", order_id)
        reqBody.put("payment_gateway", payment_gateway)
        // Here the amount is parsed before any event or timestamp is recorded, so a bad value
        // throws before anything is logged.
        reqBody.put("pre_auth_amount", sp.getString("amount_to_debit").toDouble())
        reqBody.put("user_id", sp.getString("user_phone"))
        reqBody.put("data", data)
        var url = sp.getString("PI_URL") + "/completePayment"
        url += if (sp.getString("session_id").isNotEmpty()) {
            "?session_id=${sp.getString("session_id")}"
        } else {
            ""
        }
        EventLogger.addEvent(context ?: throw NullPointerException(), Event.COMPELTE_PAYMENT, HashMap())
        sp.addString("/completePayment", CommonUtil.getTimeStampinString())
        // Passes 60, 60 to NetworkCall where the other card requests pass 30, 30.
        NetworkCall().postRequest(url, reqBody.toString(), this, 60, 60)
    }
}
