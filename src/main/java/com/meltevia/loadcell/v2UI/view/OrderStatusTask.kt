/*
 * Schedules an order status request, replacing any pending timer, either immediately or after the
 * fragment's delay in milliseconds.
 */
package com.meltevia.loadcell.v2UI.view

class OrderStatusTask(val fragment: MobileFragment) : Runnable {
    override fun run() {
        if (fragment.orderStatusTimer != null) {
            fragment.orderStatusTimer!!.cancel()
        }
        // Cleared first so a zero delay leaves no stale timer on the fragment.
        fragment.orderStatusTimer = null
        if (fragment.delay == 0) {
            fragment.orderModel.sendOrderStatusRequest()
        } else {
            fragment.orderStatusTimer = OrderStatusCountDownTimer(this, fragment.delay.toLong(), 1000)
            fragment.orderStatusTimer!!.start()
        }
    }
}
