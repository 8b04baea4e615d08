/*
 * Sends two GET requests, a tray check for the stored user phone and a payment-gateway update for
 * the stored order, and routes their replies to PaymentPresenter. Each request method builds its
 * URL from shared-preference values, logs a request event and saves a timestamp under its path
 * string. The network layer then calls handleResponse or handleError with the URL. That URL is
 * matched against the two paths to pick the branch, work out the response time from the saved
 * timestamp, log the outcome and call the matching presenter callback.
 */
package com.meltevia.loadcell.ScanCard.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.ScanCard.presenter.PaymentPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class PaymentModel(context: Context, private val baseViewPresenter: PaymentPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    /**
     * Shared by every response branch; its entries are overwritten by key and never cleared
     * between requests.
     */
    var map: HashMap<String,Any> = HashMap()
    /**
     * Serves as the URL path, the timestamp key and the substring that identifies tray-check
     * replies.
     */
    private var checkTraysUrl = "/checkTrays?user_id="
    private val sendPaymentUrl = "/updatePaymentGateway"

    fun checkTrays(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url =sp.getString("PI_URL")+checkTraysUrl+sp.getString("user_phone")
        try {
            EventLogger.addEvent(context!!, Event.CHECK_TRAYS_REQUEST, "request_sent",HashMap())
            // handleResponse and handleError pass this same key to getTimeDifference, which pairs
            // the response time with this request.
            sp.addString(checkTraysUrl,CommonUtil.getTimeStampinString())
            NetworkCall().getRequest(url, this, 20, 20)

        }catch (e:Exception){
            e.printStackTrace()
        }


    }

    fun sendPaymentGateway(payment:String){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var orderID = sp.getString("order_id")
        var userPhone=sp.getString("user_phone")
        // With base B, order 5, payment cash and phone 98, this yields
        // B/updatePaymentGateway?order_id=5&payment=cash&user_id=98.
        var url = sp.getString("PI_URL")+sendPaymentUrl+"?order_id="+orderID+"&payment="+payment+"&user_id="+userPhone
        EventLogger.addEvent(context!!, Event.SEND_PAYMENT_REQUEST, "request_sent",HashMap())
        sp.addString(sendPaymentUrl,CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 30)


    }

    //Handles the responses of the network calls
    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {

            when {
                // The tray-check path is tested first; a URL matching neither path falls through
                // with no event and no callback.
                url!!.contains(checkTraysUrl) -> {
                    // The body can be read only once, so the string is kept for both the log and
                    // the presenter.
                    var responseString = response.body()!!.string()
                    map.put("ResponseTime", CommonUtil.getTimeDifference(context!!, checkTraysUrl))
                    map.put("ResponseData",responseString)

                    EventLogger.addEvent(context!!, Event.CHECK_TRAYS_RESPONSE, "success",map)
                    baseViewPresenter.updateCheckTrays(responseString)
                }
                url.contains(sendPaymentUrl) -> {
                    var responseString = response.body()!!.string()
                    map.put("ResponseTime", CommonUtil.getTimeDifference(context!!, sendPaymentUrl))
                    map.put("ResponseData",responseString)

                    EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE, "success",map)
                    baseViewPresenter.updateSendPaymentGateway(responseString)
                }

            }

        } catch (e: Exception) {
            // Any exception above lands here and is reported as a failure, including one thrown by
            // a presenter callback after the success event was already logged.
            when {
                url!!.contains(checkTraysUrl) -> {
                    map.put("ResponseTime", CommonUtil.getTimeDifference(context!!, checkTraysUrl))
                    EventLogger.addEvent(context!!, Event.CHECK_TRAYS_RESPONSE, "failed",map)
                    baseViewPresenter.handleCheckTraysError()
                }
                url.contains(sendPaymentUrl) -> {
                    map.put("ResponseTime", CommonUtil.getTimeDifference(context!!, sendPaymentUrl))
                    EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE, "failed",map)
                    baseViewPresenter.handleSendPaymentGatewayError()
                }


            }
            e.printStackTrace()
        }
    }

    /**
     * Mirrors the catch branch of handleResponse for errors the network layer reports without a
     * usable response.
     */
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)


        when {
            url!!.contains(checkTraysUrl) -> {
                map.put("ResponseTime", CommonUtil.getTimeDifference(context!!, checkTraysUrl))

                EventLogger.addEvent(context!!, Event.CHECK_TRAYS_RESPONSE, "failed",map)

                baseViewPresenter.handleCheckTraysError()
            }
            url.contains(sendPaymentUrl) -> {
                map.put("ResponseTime", CommonUtil.getTimeDifference(context!!, sendPaymentUrl))

                EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE, "failed",map)

                baseViewPresenter.handleSendPaymentGatewayError()
            }



        }
    }
}
