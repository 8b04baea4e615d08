/*
 * Marker presenter for the camera screen; it adds nothing to BaseViewPresenter.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface CamPresenter : BaseViewPresenter
