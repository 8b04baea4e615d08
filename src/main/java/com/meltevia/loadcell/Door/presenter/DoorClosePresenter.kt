package com.meltevia.loadcell.Door.presenter

import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Replies of DoorCloseModel: "True" once the door is closed.
 */
interface DoorClosePresenter : BaseViewPresenter {
    fun updateDoorCloseResponse(res: String)

    /**
     * Run on the UI thread when the open door has closed: clears the close alert, counts the door
     * and lets checkDoor open the next picked door, or go to billing after the last one.
     */
    class DoorCloseSuccessRunnable(private val fragment: DoorOpenFragment) : Runnable {
        override fun run() {
            fragment.toggleDoorCloseImageText(false)
            fragment.doorClosedCount++
            fragment.openDoorcount = 0
            fragment.checkDoor()
        }
    }
}
