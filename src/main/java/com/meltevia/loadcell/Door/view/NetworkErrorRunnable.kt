package com.meltevia.loadcell.Door.view

/**
 * A failed refund or billing call: shows the door error page, which moves on to the next door.
 */
class NetworkErrorRunnable(private val fragment: DoorOpenFragment) : Runnable {
    override fun run() {
        fragment.handleNetworkError()
    }
}
