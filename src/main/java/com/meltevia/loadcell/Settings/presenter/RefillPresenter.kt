/*
 * Callback contract for the refill flow. Each server call (refill, tray data, door check, SKU
 * update, ping capture, init transaction, process order) pairs an update method that takes the raw
 * response with a handle method that takes an error message.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

import org.json.JSONException

interface RefillPresenter : BaseViewPresenter {

    fun updateRefillResponse(result: String?)

    fun handleRefillError(error: String)

    fun updateGetTrayData(jsonResponse: String)

    fun handleTrayDataError(jsonResponse: String)

    fun updateCheckDoorResponse(result: String?)

    fun handleCheckDoorError(error: String)

    fun updateSkuResponse(jsonResponse: String)

    fun handleUpdateSkuError(jsonResponse: String)

    fun updatePingCapture(jsonResponse: String)

    fun handlePingCaptureError(jsonResponse: String)

    fun updateProcessOrder(result: String?)

    /**
     * Implementations may let a JSONException raised while parsing the response escape to the
     * caller.
     */
    @Throws(JSONException::class)
    fun updateInitTransaction(result: String?)

    fun handleInitTxnError(error: String)

    fun handleProcessOrderError(error: String)
}
