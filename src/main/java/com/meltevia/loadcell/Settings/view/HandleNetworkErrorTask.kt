package com.meltevia.loadcell.Settings.view

/**
 * Shows the network error on the error screen and starts the fragment's errorTimer.
 */
internal class HandleNetworkErrorTask(private val fragment: RefillSlotFragment) : Runnable {
    override fun run() {
        showRefillSlotError(fragment, "Unable to reach the machine.\nPlease try again later.")
    }
}
