/*
 * Sends cart and payment requests to a server whose base URL is read from the "Load_cell_data"
 * preferences, and routes each reply to CartPresenter by the endpoint path the URL contains.
 * Before each call, the request method logs a request event and saves a timestamp under its
 * endpoint path. handleResponse reads that same key to compute the response time it logs with the
 * body. The map field is shared by both response branches, so RT and RD are overwritten on every
 * reply.
 */
package com.meltevia.loadcell.product.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.presenter.CartPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONException

class CartModel(context: Context, @Transient private val baseViewPresenter: CartPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * Reassigned at the start of each request method, so it is initialised only after
     * sendPaymentGateway or getCartData has run.
     */
    lateinit var sp: SharedPreferenceHelper
    var map = HashMap<String, Any?>()

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/updateProposedJson")) {
                // The body can be read only once, so the string is kept in s and used for both the
                // log and the presenter.
                val s = response.body()!!.string()
                // Response time and body are logged with the event
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/updateProposedJson")
                map["RD"] = s

                EventLogger.addEvent(context!!, Event.GET_CART_DATA_RESPONSE, map)
                baseViewPresenter.updateCartData(s)
            } else if (url.contains("/updatePaymentGateway")) {
                val s = response.body()!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/updatePaymentGateway")
                map["RD"] = s
                EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE, map)
                baseViewPresenter.updatePaymentGateway(s)
            }

        } catch (e: IOException) {
            e.printStackTrace()
            // Only a failed payment body read reaches the presenter; a failed cart body read is
            // printed and otherwise dropped.
            if (url!!.contains("/updatePaymentGateway")) {
                baseViewPresenter.handlePaymentGatewayError()
            }
        }


    }

    override fun handleError(response: String?, url: String?) {
        super.handleError(response, url)
        try {
            // Any error whose URL lacks the payment path, the cart endpoint included, goes to
            // handleCartError.
            if (url!!.contains("/updatePaymentGateway")) {
                baseViewPresenter.handlePaymentGatewayError()
            } else
                baseViewPresenter.handleCartError()


        } catch (e: Exception) {
            e.printStackTrace()
        }


    }


    fun sendPaymentGateway(payment: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val order_id = sp.getString("order_id")
        val user_phone = sp.getString("user_phone")
        val total_price = sp.getString("calculated_price")
        // Example: order_id 12, payment "card", user_phone 555 and calculated_price 40 give
        // ?order_id=12&payment=card&user_id=555&pre_auth=40 after PI_URL and the path.
        var urlCall =
            sp.getString(
                "PI_URL"
            ) + "/updatePaymentGateway" + "?order_id=" + order_id + "&payment=" + payment + "&user_id=" + user_phone + "&pre_auth=" + total_price
        // Appended only when a non-empty session_id is stored, using & because the query already
        // has parameters.
        if (sp.getString("session_id").isNotEmpty()) {
            urlCall += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            Event.SEND_PAYMENT_REQUEST,
            HashMap()
        )
        // Must be saved before sending, since the response handler measures RT from this key.
        sp.addString("/updatePaymentGateway", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(urlCall, this, 60, 60)
    }

    fun getCartData(data: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val imei = sp.getString("imei")
        val userPhone = sp.getString("user_phone")
        var urlCall =
            sp.getString("PI_URL") + "/updateProposedJson" + "?imei=" + imei + "&userId=" + userPhone
        if (sp.getString("session_id").isNotEmpty()) {
            urlCall += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            Event.GET_CART_DATA_REQUEST,
            HashMap()
        )
        sp.addString(
            "/updateProposedJson",
            CommonUtil.getTimeStampinString()
        )
        // Unlike the payment GET, this posts data as the request body and passes timeout arguments
        // of 15 instead of 60.
        NetworkCall().postRequest(urlCall, data, this, 15, 15)
    }
}
