/*
 * Asks for confirmation before abandoning a UPI payment shown by UpiFragment, and on confirmation
 * unwinds that fragment's payment state and returns to the payment list. The click builds a
 * non-cancellable dialog. Its negative button is handed to UpiFragmentCancelNegativeListener
 * together with this listener. Its positive button runs the cancel sequence against the fragment's
 * timer, model and preferences.
 */
package com.meltevia.loadcell.Payment.view

import android.graphics.Color
import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon

class UpiCancelClickListener(val frag : UpiFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        FancyAlertDialog.Builder(frag.activity)
            .setTitle("Cancel Payment?")
            .setMessage("Are you sure you want to cancel this payment?")
            .setNegativeBtnText("Cancel")
            .setPositiveBtnBackground(Color.parseColor("#3C2562"))
            .setPositiveBtnText("Yes")
            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
            .setAnimation(Animation.POP)
            .isCancellable(false)
            .setIcon(R.drawable.error, Icon.Visible)
            .setBackgroundColor(Color.parseColor("#3C2562"))
            .OnNegativeClicked(UpiFragmentCancelNegativeListener(this))
            .OnPositiveClicked(object : FancyAlertDialogListener {
                // Steps run in order inside one try: stop the status timer if there is one, hide
                // navigation, report the status "cancelled", renew the order id, log an event,
                // then switch fragment. An exception at any step skips every later step, including
                // the switch to PaymentList. A null context or activity hitting !! is one such
                // exception.
                override fun OnClick() {
                    try {
                        frag.upi_status_timer?.cancel()
                        frag.hideNavigation()
                        frag.sendTimeoutStatus("cancelled")
                        frag.paytmModel.updateOrderId()
                        // The event depends on the stored payment_selected value. googlepay, bhim,
                        // whatsapp and truecaller each map to their own event, and any other value
                        // is logged as the PhonePe event.
                        if (frag.sp.getString("payment_selected") == "googlepay") {
                            EventLogger.addEvent(frag.context!!, Event.GOOGLE_PAY_BACK_PRESSED, HashMap())
                        } else if(frag.sp.getString("payment_selected") == "bhim") {
                            EventLogger.addEvent(frag.context!!, Event.BHIM_BACK_PRESSED, HashMap())
                        }else if(frag.sp.getString("payment_selected") == "whatsapp") {
                            EventLogger.addEvent(frag.context!!, Event.WHATAPP_PAY_BACK_PRESSED, HashMap())
                        }else if(frag.sp.getString("payment_selected") == "truecaller") {
                            EventLogger.addEvent(frag.context!!, Event.TRUECALLER_BACK_PRESSED, HashMap())
                        }else {
                            EventLogger.addEvent(frag.context!!, Event.PHONEPE_BACK_PRESSED, HashMap())
                        }
                        (frag.activity!! as MainActivity).changeFragment(PaymentList(),false,false,false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            .build()
    }
}
