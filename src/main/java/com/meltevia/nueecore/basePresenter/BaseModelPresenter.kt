/*
 * Receives a request's HTTP response or error message, with its url.
 */
package com.meltevia.nueecore.basePresenter

import okhttp3.Response

interface BaseModelPresenter {
    fun handleResponse(response: Response, url: String?)
    fun handleError(message: String?, url: String?)
}
