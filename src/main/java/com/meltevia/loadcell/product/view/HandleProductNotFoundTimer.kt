/*
 * A one-shot countdown that, when it runs out, logs a product error and sends the user to the
 * setup screen; its ticks do nothing.
 */
package com.meltevia.loadcell.product.view

import android.os.CountDownTimer
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger

class HandleProductNotFoundTimer(
    private val outer: ProductNotFoundHandler,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        // A detached fragment has no activity, so in that case the timer ends without logging or
        // changing screens.
        if (outer.fragment.activity != null){
            EventLogger.addEvent(outer.fragment.context!!,Event.PRODUCT_ERROR, HashMap())
            (outer.fragment.activity!! as MainActivity).changeFragment(SetupFragment(),true,false,false)
        }
    }

    override fun onTick(millisUntilFinished: Long) {

    }

}
