/*
 * Asks the server for a login link for a mobile number and passes the outcome to a
 * MobilePresenter. appLinkRequest builds the URL from the PI_URL preference plus the link path and
 * posts mobile and imei as JSON, with this model as the callback target. The model acts in
 * handleResponse and handleError only for URLs containing that path. Parsed JSON goes to
 * updateAppLinkResponse, while errors and unreadable bodies go to updateAppLinkError.
 */
package com.meltevia.loadcell.v2UI.model

import android.content.Context
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONObject

class MobileModel(
    context: Context,
    @Transient private val baseViewPresenter: MobilePresenter
) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    var map = HashMap<String, Any>()
    /**
     * Matched by substring against callback URLs, so it decides which responses this model
     * handles.
     */
    var appLinkUrl = "/getLoginLink"
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains(appLinkUrl)){
                val responseBody = response.body()!!.string()
                val jsonObj = JSONObject(responseBody)
                baseViewPresenter.updateAppLinkResponse(jsonObj)
            }
        } catch (e: Exception) {
            if (url!!.contains(appLinkUrl)){
                baseViewPresenter.updateAppLinkError()
            }
            e.printStackTrace()
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        try {
            if (url!!.contains(appLinkUrl)){
                baseViewPresenter.updateAppLinkError()
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun appLinkRequest(mobile:String){
        // sp is set only here, so reading it before the first request throws.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = sp.getString("PI_URL") + appLinkUrl
        val imei = sp.getString("imei")
        val body = JSONObject()
        body.put("mobile", mobile)
        body.put("imei", imei)
        NetworkCall().postRequest(url, body.toString(), this, 30, 30)
    }



}
