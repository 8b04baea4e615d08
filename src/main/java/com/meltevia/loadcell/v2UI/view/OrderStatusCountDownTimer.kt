/*
 * Waits out its duration, ignoring ticks, then sends one order status request through the
 * fragment's order model.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.CountDownTimer

class OrderStatusCountDownTimer(val task: OrderStatusTask, duration: Long, interval: Long) : CountDownTimer(duration, interval) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        task.fragment.orderModel.sendOrderStatusRequest()
    }
}
