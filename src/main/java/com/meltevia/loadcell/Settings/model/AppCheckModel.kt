/*
 * Sends three GET requests for settings: setting the app version, asking for an app upgrade and
 * listing image URLs. Each reply or failure goes to the matching AppCheckPresenter method. Request
 * methods build the URL and hand this object to NetworkCall as the callback, and handleResponse
 * and handleError pick the endpoint by a substring of the URL. The image-URL request stores a
 * timestamp in preferences under "/getImageUrl". The handlers pass that key to
 * CommonUtil.getTimeDifference and log the result through a shared map.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import okhttp3.Response
import org.json.JSONException
import timber.log.Timber

/*
model for app check
 */
class AppCheckModel(context: Context, viewPresenter: AppCheckPresenter) : BaseModel(context, viewPresenter), BaseModelPresenter {
    @Transient private val baseViewPresenter: AppCheckPresenter = viewPresenter
    /**
     * Shared by image-URL replies and failures. Entries are overwritten on each use and never
     * cleared.
     */
    var map: HashMap<String, Any> = HashMap()

    /*
    This method is called whenever data is return and we get it by override this method
    */
    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // Branches are tested in order by substring, and a URL that matches none is ignored. A
            // null url makes url!! throw, which the catch prints. The body is read as a string
            // only inside a matching branch.
            when {
                url!!.contains("/machine/getAppUpgrade") -> {
                    val s = response.body()!!.string()
                    baseViewPresenter.updateAppUpgrade(s)
                }
                url.contains("/machine/setAppVersion") -> {
                    val s = response.body()!!.string()
                    baseViewPresenter.updateSetAppVersion(s)
                }
                url.contains("/getImageUrl") -> {
                    val s = response.body()!!.string()
                    map["ResponseTime"] = CommonUtil.getTimeDifference(context!!, "/getImageUrl")
                    map["ResponseData"] = s
                    EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_RESPONSE_RECEIVED, map)
                    baseViewPresenter.updateGetImageUrlListResponse(s)
                }
            }
        } catch (e: Exception) {
            //catch error and print it
            e.printStackTrace()
        }
    }

    /*
    called when error occurs
     */
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            when {
                url!!.contains("/machine/getAppUpgrade") -> {
                    baseViewPresenter.handleAppUpgrade("Error fetching upgrade details.")
                }
                url.contains("/machine/setAppVersion") -> {
                    baseViewPresenter.handleSetAppVersion("Error updating current app version")
                }
                url.contains("/getImageUrl") -> {
                    map["ResponseTime"] = CommonUtil.getTimeDifference(context!!, "/getImageUrl")
                    EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_RESPONSE_FAILED, map)
                    baseViewPresenter.handleGetImageUrlListError()
                }
            }
        } catch (e: Exception) {
            //catch error and print it
            e.printStackTrace()
        }
    }

    /**
     * Assigned at the start of each request method, so it must not be read before one of them has
     * run.
     */
    lateinit var sp : SharedPreferenceHelper

    fun setAppVersion(imei: String, ver: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        Timber.tag("api call").d("URL.setAppVersion request")
        var url = CommonUtil.getEnv(context!!) + "/machine/setAppVersion" + "?imei=" + imei + "&ver=" +ver
        // session_id is appended only when the stored value is non-empty. For example, imei 123,
        // ver 2.1 and session abc give
        // <env>/machine/setAppVersion?imei=123&ver=2.1&session_id=abc.
        if (sp.getString("session_id").length > 0) url += "&session_id=" + sp.getString("session_id")

        NetworkCall().getRequest(
            url,
            this,
            15,
            15
        ) //call this method for hitting GET method request
    }

    fun getAppUpgradeStatus(imei: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        Timber.tag("api call").d("URL.getAppUpgradeStatus request")
        var url = CommonUtil.getEnv(context!!) + "/machine/getAppUpgrade" + "?imei=" + imei
        if (sp.getString("session_id").length > 0) url += "&session_id=" + sp.getString("session_id")

        NetworkCall().getRequest(
            url,
            this,
            30,
            30
        ) //call this method for hitting GET method request
    }

    fun getImageUrlList() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The base comes from the stored PI_URL instead of CommonUtil.getEnv, and no session_id is
        // added.
        val url = sp.getString("PI_URL") + "/getImageUrl"
        EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_REQUEST, HashMap())
        // Saved before the request is sent so the reply and error handlers can work out the
        // response time from this key.
        sp.addString("/getImageUrl",CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(
            url,
            this,
            60,
            60
        ) //call this method for hitting GET method request
    }
}
