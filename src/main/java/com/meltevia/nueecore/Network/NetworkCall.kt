/*
 * Sends JSON POST or plain GET requests asynchronously with OkHttp and reports the outcome to a
 * BaseModelPresenter. postRequest and getRequest log the request through FileHandler, build it and
 * pass it to executeRequest. executeRequest builds a client with the caller's connect and read
 * timeouts and enqueues the call. On OkHttp's callback thread, a failure reaches handleError with
 * the exception message, and a response reaches handleResponse. Both carry the request URL, so one
 * presenter can tell its calls apart.
 */
package com.meltevia.nueecore.Network

import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class NetworkCall {
    /**
     * Holds only the most recent URL. The callbacks read the URL back from the Call instead, so
     * overlapping requests keep their own URLs.
     */
    private var url = ""
    private val JSON = MediaType.parse("application/json; charset=utf-8")
    var logs = FileHandler()

    fun postRequest(requestUrl: String, json: String,
                    baseModelPresenter: BaseModelPresenter,connectTime: Long , readTime : Long) {
        url = requestUrl
        logs.appendLogs("NETWORK_CALL", "Event : " + requestUrl + "- data:" + json + " -  Request call - Method POST ")
        val body = RequestBody.create(JSON,json)
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        executeRequest(request,baseModelPresenter,
                connectTime,
                readTime)
    }

    fun getRequest(requestUrl: String,baseModelPresenter: BaseModelPresenter,connectTime: Long , readTime : Long) {
        url = requestUrl
        logs.appendLogs("NETWORK_CALL", "Event : " + requestUrl + " -  Request call - Method GET")
        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        executeRequest(request,baseModelPresenter,
                connectTime,
                readTime)
    }

    private fun executeRequest(request: Request,baseModelPresenter: BaseModelPresenter,
                               connectTime : Long,
                               readTime : Long) {
        // A fresh client is built per request so each call gets its own timeouts. Connect and read
        // times are in seconds, and the write time is fixed at 60 seconds.
        OkHttpClient
                .Builder()
                .connectTimeout(connectTime, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(readTime, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        // Exceptions from logging or from the presenter are caught and printed
                        // here, so they don't escape onto OkHttp's callback thread.
                        try {
                            val url = call.request().url().toString()
                            logs.appendLogs("NETWORK_CALL", "Event : " + url + " -  Response failed.\n" +
                                    "Exception - " + e.message)
                            baseModelPresenter.handleError(e.message,url)
                        } catch (ex:Exception){
                            ex.printStackTrace()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val url = call.request().url().toString()
                            logs.appendLogs("NETWORK_CALL", "Event : " + url + " -  Response success.")
                            // Any HTTP status arrives here, not only 2xx, so handleResponse has to
                            // check the code itself.
                            baseModelPresenter.handleResponse(response,url)
                        } catch (ex:Exception){
                            ex.printStackTrace()
                        }
                    }
                })
    }
}
