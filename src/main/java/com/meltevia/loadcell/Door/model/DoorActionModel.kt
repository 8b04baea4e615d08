/*
 * Asks the machine's local server to enable or disable one door and passes each reply or failure
 * to the presenter. sendDoorEnable and sendDoorDisable each build a GET address from the stored
 * PI_URL and session_id, then hand it to NetworkCall with this model as the callback.
 * handleResponse and handleError later tell the two requests apart by which door path the
 * methodName contains. The lateinit sp field is assigned only inside the two send methods.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context

import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.Door.presenter.DoorActionPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import okhttp3.Response

import org.json.JSONException

class DoorActionModel(context: Context,private val baseViewPresenter: DoorActionPresenter) : BaseModel(context, baseViewPresenter),
    BaseModelPresenter {


    lateinit var sp: SharedPreferenceHelper



    fun sendDoorDisable(doorId:Int)
    {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // With door 3 and a stored session s1, this gives
        // <PI_URL>/disableDoor?door_id=3&session_id=s1; with no stored session, the query ends
        // after door_id.
        var requestURL = sp.getString("PI_URL") + URL.doorDisable + "?door_id=" + doorId



        if(sp.getString("session_id").isNotEmpty()){
            requestURL += "&session_id=" + sp.getString("session_id")
        }

        NetworkCall().getRequest(requestURL, this, 15, 15)

    }




    fun sendDoorEnable(doorId:Int)
    {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var requestURL = sp.getString("PI_URL") + URL.enableDoor + "?door_id=" + doorId

        if(sp.getString("session_id").isNotEmpty()){
            requestURL += "&session_id=" + sp.getString("session_id")
        }
        NetworkCall().getRequest(requestURL, this, 15, 15)
    }



    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, methodName: String?) {
        super.handleResponse(response, methodName)

                        // The body is read once here, before the try, and this string is what the
                        // presenter receives.
                        var responseData = response.body()!!.string()

            try {


                        // A disable reply is tested first, but neither door path contains the
                        // other, so the order does not change which branch a URL takes.
                        if(methodName!!.contains(URL.doorDisable, true)) {
                            baseViewPresenter.updateDoorDisable(responseData)
                        }

                    else if(methodName!!.contains(URL.enableDoor, true)) {
                            baseViewPresenter.updateDoorEnable(responseData)
                    }

                }
             catch (e: IOException) {
                e.printStackTrace()
                baseViewPresenter.handleNetworkError()

            }




    }


    override fun handleError(error: String?, methodName: String?) {
        super.handleError(error, methodName)
        try
        {
           // A null methodName makes the !! throw, and the catch below turns that into
           // handleNetworkError.
           if(methodName!!.contains(URL.doorDisable, true)){
                baseViewPresenter.handleDoorDisableError()

            }
            else if (methodName!!.contains(URL.enableDoor, true)){
                baseViewPresenter.handleDoorEnableError()
            }
            else{
                baseViewPresenter.handleNetworkError()
            }
        }
        catch (e:Exception){
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }
}
