/*
 * getFinalOrder posts the stored order id to the invoice path, paytmDebit and upiRefund post a
 * given payload, and each appends the session id when one is stored. handleResponse routes the
 * body by request path to updateGetSale or updatePaymentDebit, and every failure, including one
 * thrown while handling a reply, goes through handleError, which picks the payment or network
 * error callback by the same path test.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONObject

/**
 * The v1 bill: /invoiceOrder without a version field answers in the v1 shape (res, orderId,
 * total_amount, skus). After billing, a Paytm debit or a UPI refund settles the difference.
 */
class ItemBillingModel(context: Context, private val baseViewPresenter: ItemBillingPresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    /**
     * Reused across invoice replies; RT and RD are overwritten each time.
     */
    var map = HashMap<String, Any>()

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            val responseData = response.body()!!.string()
            if (url!!.contains(URL.invoiceOrderUrl)) {
                map["RT"] = CommonUtil.getTimeDifference(context!!, URL.invoiceOrderUrl)
                map["RD"] = responseData
                EventLogger.addEvent(context!!, Event.INVOICE_ORDER_RESPONSE, map)
                baseViewPresenter.updateGetSale(responseData)
            } else if (url.contains("/paytmDebit") || url.contains("/upiRefund")) {
                // Debit and refund replies share this callback, so the presenter cannot tell them
                // apart by callback alone.
                baseViewPresenter.updatePaymentDebit(responseData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A null url lands here too and, as handleError then sees no payment path, becomes a
            // network error.
            handleError(e.message, url)
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        if (url != null && (url.contains("/paytmDebit") || url.contains("/upiRefund"))) {
            baseViewPresenter.handlePaymentError(error)
        } else {
            baseViewPresenter.handleNetworkError(error)
        }
    }

    /**
     * Uses ? since none of the three request paths carry a query; sp must already be set by the
     * calling method.
     */
    private fun withSession(url: String): String {
        if (sp.getString("session_id").isNotEmpty()) {
            return url + "?session_id=" + sp.getString("session_id")
        }
        return url
    }

    fun getFinalOrder() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val requestObj = JSONObject()
        requestObj.put("order_id", sp.getString("order_id"))
        requestObj.put("txnType", "order")
        EventLogger.addEvent(context!!, Event.INVOICE_ORDER_REQUEST, HashMap<String, Any>())
        // Stamped before posting so the reply's RT measures the round trip.
        sp.addString(URL.invoiceOrderUrl, CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(withSession(sp.getString("PI_URL") + URL.invoiceOrderUrl), requestObj.toString(), this, 30, 30)
    }

    fun paytmDebit(payload: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Debits and refunds wait 60 where the invoice waits 30, and they log no events, so they
        // get no RT.
        NetworkCall().postRequest(withSession(sp.getString("PI_URL") + "/paytmDebit"), payload.toString(), this, 60, 60)
    }

    fun upiRefund(payload: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().postRequest(withSession(sp.getString("PI_URL") + "/upiRefund"), payload.toString(), this, 60, 60)
    }
}
