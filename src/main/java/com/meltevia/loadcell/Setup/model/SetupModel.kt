/*
 * Sends HTTP requests for a setup screen to a PI address, a camera address and an environment
 * server, and hands each result to a SetupPresenter. Each request method reads its base address
 * and parameters from the "Load_cell_data" preferences. It builds a URL and passes it to a fresh
 * NetworkCall, with this model as the receiver. Replies come back through handleResponse or
 * handleError, which choose the presenter callback by matching path fragments in the URL. Those
 * handlers read sp, so a request method must run first to set that lateinit field.
 */
package com.meltevia.loadcell.Setup.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException
import java.util.HashMap

import okhttp3.Response

import org.json.JSONException

class SetupModel(context: Context, viewPresenter: SetupPresenter) : BaseModel(context, viewPresenter), BaseModelPresenter {

    /**
     * Every request method assigns this again. The response and error handlers read PI_URL and
     * camera_url through it, so it must be set before they run.
     */
    lateinit var sp: SharedPreferenceHelper

    @Transient
    private val baseViewPresenter: SetupPresenter = viewPresenter

    //This method will call to server for getting machine id
    fun getMachineId() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url: String = (sp.getString("PI_URL") + "/getMachineId")
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 60L, 10L)
    }

    //This method will call for getting camera ip address
    fun getCameraIpAddress() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url: String = (sp.getString("PI_URL") + "/getCameraIp")
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 60L, 10L)
    }

    //This method will send status
    fun getStatusCapture(statusData: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Posts to the environment server from CommonUtil.getEnv rather than the PI, with the
        // stored imei as a query parameter. For example, imei 123 gives
        // <env>/status/updateTab?imei=123&type=tab, and statusData travels as the body.
        val url: String = (CommonUtil.getEnv(context!!) + "/status/updateTab" + "?" + "imei" + "=" + sp.getString("imei") + "&" + "type=tab")
        val networkCall = NetworkCall()
        networkCall.postRequest(url, statusData, this, 60L, 30L)
    }

    //This method will call to pi for starting camera
    fun startCamera() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Logs the START_CAM event with an empty parameter map before the request is sent.
        EventLogger.addEvent(context!!, Event.START_CAM, HashMap())
        var url: String = (sp.getString("PI_URL") + "/startCam" + "?" + "order_id" + "=" + sp.getString("order_id"))

        // Add session_id parameter if available
        if(sp.getString("session_id").length > 0){
            url = (sp.getString("PI_URL") + "/startCam" + "?" + "order_id" + "=" + sp.getString("order_id") + "&" + "session_id" + "=" + sp.getString("session_id"));
        }

        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 60L, 10L)
    }

    //This method will call to pi for stopping camera
    fun stopCamera() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url: String = (sp.getString("PI_URL") + "/stopCam")
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 60L, 10L)
    }

    //This method will check for update from pi
    fun piUpdateCheck() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url: String = (sp.getString("PI_URL") + "/isUpdateNeeded")
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 20L, 10L)
    }

    //This method will check for update from camera pi
    fun cameraPiUpdateCheck() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Uses camera_url instead of PI_URL, which is how handleResponse and handleError tell the
        // two update checks apart.
        val url: String = (sp.getString("camera_url") + "/isUpdateNeeded")
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 20L, 10L)
    }

    //This method will get the tab configuration
    fun getTabConfig(imei: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url: String = (sp.getString("PI_URL") + "/tabConfig" + "?" + "imei=" + imei)
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 5L, 5L)
    }

    //This method will check server for tab
    fun checkServer(imei: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url: String = (sp.getString("PI_URL") + "/appCheckServer" + "?" + "imei=" + imei)
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 10L, 10L)
    }

    //This method will handle the response coming from server. This method is overridden
    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)

        try {
            // Branches are tried in order and only the first match runs. A URL containing both the
            // PI_URL and camera_url values is treated as the PI update check, because that branch
            // comes first.
            when {
                url!!.contains("/getMachineId") -> {
                    // The body is read once as text and passed on unchanged, so the presenter does
                    // any parsing.
                    val machineId: String = response.body()!!.string()
                    baseViewPresenter.updateMachineId(machineId)
                }

                // The reply body is not read here; the presenter is only told that the status post
                // got a response.
                url.contains("/status/updateTab") -> {
                    baseViewPresenter.updateStatusCapture()
                }

                url.contains(sp.getString("PI_URL")) && url.contains("/isUpdateNeeded") -> {
                    val piVer: String = response.body()!!.string()
                    baseViewPresenter.updatePiVerCheck(piVer)
                }

                url.contains("/getCameraIp") -> {
                    val cameraIp: String = response.body()!!.string()
                    baseViewPresenter.updateGetCameraIp(cameraIp)
                }

                url.contains(sp.getString("camera_url")) && url.contains("/isUpdateNeeded") -> {
                    val camerapiVer: String = response.body()!!.string()
                    baseViewPresenter.updateCameraPiVerCheck(camerapiVer)
                }

                url.contains("/tabConfig") -> {
                    val tabConfig: String = response.body()!!.string()
                    baseViewPresenter.updateTabConfig(tabConfig)
                }

                url.contains("/appCheckServer") -> {
                    val checkServerValue: String = response.body()!!.string()
                    baseViewPresenter.updateCheckServer(checkServerValue)
                }
            }
        } catch (e: Exception) {
            // Only the tabConfig and appCheckServer requests get a callback when reading the body
            // or calling the presenter throws. For the other paths the exception ends here with no
            // presenter call.
            when {
                url!!.contains("/tabConfig") -> {
                    baseViewPresenter.handleTabConfigError()
                }

                url.contains("/appCheckServer") -> {
                    baseViewPresenter.handleCheckServer()
                }
            }
        }
    }

    //This method will handle the error coming from server. This method is overridden
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)

        when {
            url!!.contains("/getMachineId") -> {
                // The presenter gets a fixed message, not the error text.
                baseViewPresenter.handleNetworkError("Machine is offline")
            }

            url.contains(sp.getString("PI_URL")) && url.contains("/isUpdateNeeded") -> {
                baseViewPresenter.handlePiVerCheckError()
            }

            url.contains("/getCameraIp") -> {
                baseViewPresenter.handleGetCameraIpError()
            }

            url.contains(sp.getString("camera_url")) && url.contains("/isUpdateNeeded") -> {
                baseViewPresenter.handleCameraPiVerCheckError()
            }

            url.contains("/tabConfig") -> {
                baseViewPresenter.handleTabConfigError()
            }

            url.contains("/appCheckServer") -> {
                baseViewPresenter.handleCheckServer()
            }

            // This branch is checked last, so a status URL that also matched an earlier fragment
            // would go to that branch instead.
            url.contains("/status/updateTab") -> {
                baseViewPresenter.handleStatusCaptureError()
            }
        }
    }
}
