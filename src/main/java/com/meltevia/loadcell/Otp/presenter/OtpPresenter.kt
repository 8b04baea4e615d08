/*
 * Callbacks a view layer implements to receive OTP, init auth, access code, VIP card, MPIN, refill
 * and IVR results, each paired with an error callback for its flow.
 */
package com.meltevia.loadcell.Otp.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException
import org.json.JSONObject

interface OtpPresenter: BaseViewPresenter {
    @Throws(JSONException::class)
    fun updateOtpResponse(response: JSONObject)
    fun handleOtpError()
    @Throws(JSONException::class)
    fun updateInitAuthResponse(response: JSONObject)
    fun initAuthError()
    fun updateGetAccessCodeData(response: JSONObject)
    fun handleAccessCodeDataError()
    fun updateVipCardResponse(res: String?)
    fun handleVipCardError()
    fun updateSubmitMPINResponse(response: JSONObject)
    fun handleSubmitMPINError()
    fun updateRefillOtpResponse(response: JSONObject)
    fun handleRefillOtpError()
    @Throws(JSONException::class)
    fun updateIvrOtpResponse(res: JSONObject)
    fun handleIvrError()
    fun updateMPINOtpResponse(response: JSONObject)
    fun handleMPINOtpError()
}
