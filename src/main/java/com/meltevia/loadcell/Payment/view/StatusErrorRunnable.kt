package com.meltevia.loadcell.Payment.view

/**
 * The UPI payment was not confirmed once the countdown ended: the timers stop, the timeout of this
 * order is reported, and the error is shown as QrErrorRunnable shows it.
 */
class StatusErrorRunnable(private val fragment: UpiFragment, private val message: String) : Runnable {
    override fun run() {
        try {
            fragment.cancelTimers()
            fragment.sendTimeoutStatus("timeout")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        QrErrorRunnable(fragment, message).run()
    }
}
