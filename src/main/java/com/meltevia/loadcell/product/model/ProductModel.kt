/*
 * Fetches the machine's product list from the base URL stored in the "Load_cell_data" preferences
 * and passes the reply to ProductPresenter. getMachineProducts logs a request event and stores a
 * timestamp under "/getMachineProducts". handleResponse reads that timestamp back to log the
 * response time alongside the body.
 */
package com.meltevia.loadcell.product.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.presenter.ProductPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONException

class ProductModel(context: Context, @Transient private val baseViewPresenter: ProductPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    var map = HashMap<String, Any>()

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/getMachineProducts")) {
                val res = response.body()!!.string()
                // Response time and body are logged with the event
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/getMachineProducts")
                map["RD"] = res

                EventLogger.addEvent(context!!, Event.GET_MACHINE_PRODUCTS_RESPONSE, map)

                baseViewPresenter.updateProductList(res)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }


    }

    override fun handleError(response: String?, url: String?) {
        super.handleError(response, url)
        try {
            // Every network error is reported the same way, whatever the URL.
            baseViewPresenter.handleNetworkError()

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    fun getMachineProducts() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var urlCall = sp.getString("PI_URL") + "/getMachineProducts"
        // Both parameters are added only when session_id is non-empty, so order_id is never sent
        // without it. The query starts with ? because the bare path has none; for example, session
        // s1 and order 7 give /getMachineProducts?session_id=s1&order_id=7.
        if (sp.getString("session_id").isNotEmpty()) {
            urlCall += "?session_id=" +
                    sp.getString("session_id") + "&order_id=" + sp.getString("order_id")
        }

        EventLogger.addEvent(context!!, Event.GET_MACHINE_PRODUCTS_REQUEST, HashMap())
        sp.addString("/getMachineProducts", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(urlCall, this, 60, 60)
    }


}
