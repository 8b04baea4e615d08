/*
 * Talks to the machine's local server about door opening: it checks whether the door is open,
 * starts the camera for the stored order, and POSTs /getOrderStatus bodies for customer and refill
 * orders. Each send method builds its address from the stored PI_URL and hands it to NetworkCall
 * with this model as the callback. handleResponse or handleError then route the reply to the
 * presenter by which path methodName contains. checkDoorOpen and sendOrderStatusRequest store a
 * send timestamp in preferences under their own path, and handleResponse reads it back to log the
 * round-trip time with the reply.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles the door-open check, the order-status POSTs that open a door (refill and v1) and the
 * camera start call.
 */
class DoorOpenModel(context: Context, private val baseViewPresenter: DoorOpenPresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {


    lateinit var sp: SharedPreferenceHelper
    var door = 0
    /**
     * Both reply branches share this map: RT and RD are overwritten on every reply, and the same
     * map goes to EventLogger each time.
     */
    var map = HashMap<String, Any>()


    override fun handleResponse(response: Response, methodName: String?) {
        try {

            super.handleResponse(response, methodName)

            // A startCam reply matches neither branch, so its body is never read and nothing
            // reaches the presenter.
            when {

                methodName!!.contains(URL.checkDoorOpenUrl, true) -> {

                    val responseData = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, URL.checkDoorOpenUrl)
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)

                    baseViewPresenter.updateCheckDoorResponse(responseData)
                }

                methodName!!.contains(URL.getOrderStatusUrl, true) -> {

                    val responseData = response.body()!!.string()

                    // RT is measured from the timestamp last stored under this path;
                    // sendOrderStatusRequest writes that timestamp and sendDoorOpenRequest does
                    // not.
                    map["RT"] = CommonUtil.getTimeDifference(context!!, URL.getOrderStatusUrl)
                    map["RD"] = responseData
                    EventLogger.addEvent(context!!, Event.GET_ORDER_STATUS_RESPONSE, map)

                    baseViewPresenter.updateDoorOpenResponse(responseData)
                }
            }
        }
        catch (e: Exception) {
            // A failure while reading the body or inside the presenter is reported through the
            // error method that matches the request's path.
            e.printStackTrace()

            if(methodName!!.contains(URL.checkDoorOpenUrl,true)){
                baseViewPresenter.handleCheckDoorError("Error checking door.")
            }

            else if(methodName!!.contains(URL.getOrderStatusUrl,true)){
                baseViewPresenter.handleOpenDoorError()
            }

        }
    }


    override fun handleError(error: String?, methodName: String?) {
        super.handleError(error, methodName)
        try
        {
            var method = ""
            // Camera start errors are ignored; every other failure is reported as a network error
            if (methodName!!.contains(URL.startCam, true)) {
                method = URL.startCam
            } else {
                baseViewPresenter.handleNetworkError()
            }

            when (method) {

                URL.checkDoorOpenUrl -> {
                    baseViewPresenter.handleCheckDoorError("We are facing technical issues please try again later.")
                }

                URL.getOrderStatusUrl -> {
                    baseViewPresenter.handleCheckDoorError("We are facing technical issues please try again later.")
                }
            }

        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }



    fun startCamera()
    {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.START_CAM, HashMap())
        // session_id is joined with & because order_id already opened the query; this request
        // passes 60 and 10 where the others pass 15 and 15.
        var requestURL = sp.getString("PI_URL") + URL.startCam + "?order_id=" + sp.getString("order_id")
        if(sp.getString("session_id").isNotEmpty()){
            requestURL += "&session_id=" + sp.getString("session_id")
        }
        NetworkCall().getRequest(requestURL, this, 60, 10)
    }


    fun checkDoorOpen() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var requestURL = sp.getString("PI_URL") + URL.checkDoorOpenUrl

        if(sp.getString("session_id").isNotEmpty()){
            // session_id is the only query parameter here, so it starts with ?.
            requestURL += "?session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_REQUEST, HashMap())


        // The key is the path itself, the same name handleResponse passes to getTimeDifference.
        sp.addString(URL.checkDoorOpenUrl, CommonUtil.getTimeStampinString())


        NetworkCall().getRequest(requestURL, this, 15, 15)

    }


    /**
     * v1 door open: like the refill door open below, a /getOrderStatus POST with door_open_init
     * true, here for one door of the customer's order ({"order_id":..,"door_id":[1],"txnType":
     * "order","door_open_init":true}); its reply reaches updateDoorOpenResponse and reads "True"
     * once the door is open. An empty orderId means the stored order_id.
     */
    fun sendDoorOpenRequest(doorId: Int, orderId: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val reqJson = JSONObject()
        reqJson.put("order_id", orderId.ifEmpty { sp.getString("order_id") })
        reqJson.put("door_id", JSONArray().put(doorId))
        reqJson.put("txnType", "order")
        reqJson.put("door_open_init", true)
        var requestURL = sp.getString("PI_URL") + URL.getOrderStatusUrl
        if(sp.getString("session_id").isNotEmpty()){
            requestURL += "?session_id=" + sp.getString("session_id")
        }
        NetworkCall().postRequest(requestURL, reqJson.toString(), this, 15, 15)
    }


    /**
     * Refill counterpart of sendDoorOpenRequest: for door 2 it sends
     * {"order_id":<refill_order_id>,"door_id":[2],"txnType":"refill","door_open_init":false} by
     * default, with door_open_init true only when the caller passes it, and unlike the v1 call it
     * adds no session_id.
     */
    fun sendOrderStatusRequest(doorId:Int,door_open_init:Boolean=false)
    {
        var reqJson = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)

        val doorIds = JSONArray()
        doorIds.put(doorId)

        var requestURL = sp.getString("PI_URL") + URL.getOrderStatusUrl
        reqJson.put("order_id", sp.getString("refill_order_id"))
        reqJson.put("door_id", doorIds)

        reqJson.put("txnType", "refill")
        reqJson.put("door_open_init", door_open_init)

        EventLogger.addEvent(context!!, Event.GET_ORDER_STATUS_REQUEST, HashMap())

        sp.addString(URL.getOrderStatusUrl, CommonUtil.getTimeStampinString())


        NetworkCall().postRequest(requestURL, reqJson.toString(), this, 15, 15)

    }


}
