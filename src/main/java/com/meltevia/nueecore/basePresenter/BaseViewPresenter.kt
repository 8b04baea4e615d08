/*
 * Hooks for showing or removing progress and showing a result alert.
 */
package com.meltevia.nueecore.basePresenter

interface BaseViewPresenter {
    fun showProgress(isCancelable: Boolean)
    fun removeProgress()
    fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean)
}
