/*
 * Callbacks through which MobileModel hands the view the login-link JSON or a failure.
 */
package com.meltevia.loadcell.v2UI.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONObject

interface MobilePresenter : BaseViewPresenter {

    fun updateAppLinkResponse(response: JSONObject)

    fun updateAppLinkError()

}
