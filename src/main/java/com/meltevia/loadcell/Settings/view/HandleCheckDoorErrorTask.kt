package com.meltevia.loadcell.Settings.view

/**
 * Shows the message on the error screen and starts the fragment's errorTimer.
 */
internal class HandleCheckDoorErrorTask(private val fragment: RefillSlotFragment, private val msg: String) : Runnable {
    override fun run() {
        showRefillSlotError(fragment, msg)
    }
}
