/*
 * Sends the LazyPay OTP payload to /completePaymentAuth and passes the outcome to
 * lazyPayOtpPresenter. lazyPayValidate stores a timestamp under that path before posting. Both
 * handleResponse and handleError read it back through CommonUtil.getTimeDifference to log the
 * response time with a received or failed event. A successful body goes to updateLpValidate as a
 * raw string, while a network error triggers handleNetworkError.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.lazyPayOtpPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import okhttp3.Response

import org.json.JSONObject

class lazyPayOtpModel(context: Context, private val baseViewPresenter: lazyPayOtpPresenter) : BaseModel(context,baseViewPresenter),
    BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    var map = HashMap<String, Any>()

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // Only a url containing this path is handled. The body is read once into a string and
            // handed to the presenter after the event is logged.
            if (url!!.contains("/completePaymentAuth")) {
                val res = response.body()?.string() ?: throw NullPointerException()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/completePaymentAuth")
                EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateLpValidate(res)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun handleError(message: String?, url: String?) {
        super.handleError(message, url)
        try {
            // Uses the /completePaymentAuth timestamp whatever url failed, since that is the only
            // request this model sends.
            map["RT"] = CommonUtil.getTimeDifference(context!!, "/completePaymentAuth")
            EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_RESPONSE_FAILED, map)
            baseViewPresenter.handleNetworkError()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun lazyPayValidate(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Posts to the stored "PI_URL" base, with both timeout arguments below set to 60.
        var url = sp.getString("PI_URL") + "/completePaymentAuth"
        if(sp.getString("session_id").isNotEmpty()){
            url = "$url?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_REQUEST_SENT, hashMapOf())
        sp.addString("/completePaymentAuth", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(
            url,
            data.toString(),
            this,
            60L,
            60L
        )
    }
}
