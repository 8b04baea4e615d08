/*
 * Default BaseModelPresenter whose response and error handlers do nothing, meant to be overridden.
 * It keeps the context and view presenter it was built with.
 */
package com.meltevia.nueecore.baseModel

import android.content.Context
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import okhttp3.Response

open class BaseModel(protected var context: Context?, private val baseViewPresenter: BaseViewPresenter?) : BaseModelPresenter {

    override fun handleResponse(response: Response, url:String?) {

    }

    override fun handleError(message:String?, url: String?) {

    }
}
