/*
 * Presenter contract for a setup screen, extending BaseViewPresenter with result callbacks that
 * mostly come in pairs: an update method receiving a response and a handle method for its failure.
 */
package com.meltevia.loadcell.Setup.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface SetupPresenter : BaseViewPresenter {
    fun handleNetworkError(errorMessage: String?)
    fun updateMachineId(res: Any)
    fun updateGetCameraIp(res: String?)
    fun handleGetCameraIpError()
    fun updateStatusCapture()
    fun handleStatusCaptureError()
    fun updateTabConfig(res: String?)
    fun handleTabConfigError()
    fun updatePiVerCheck(res: String?)
    fun handlePiVerCheckError()
    fun updateCameraPiVerCheck(res: String?)
    fun handleCameraPiVerCheckError()
    fun handleCheckServer()
    fun updateCheckServer(res: String?)
    fun updateStopCam()

}
