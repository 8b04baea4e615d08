package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import com.meltevia.loadcell.R

/**
 * Handles a click on one payment row. The choice is recorded on paymentList before eligibility is
 * checked, so a disabled row still becomes the recorded selection.
 */
class PaymentSectionClickListener(private val section: PaymentList.PaymentSection, private val position : Int, private val payment: PaymentList.Payment,private val itemHolder: PaymentList.ItemViewHolder): View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            section.paymentList.index = position
            section.paymentList.selectedpay = payment.paymentName
            if(payment.enabled) {
                val rb = itemHolder.getRootView().findViewById(R.id.rb) as RadioButton?
                if (section.paymentList.lastCheckedRB != null) {
                    section.paymentList.lastCheckedRB!!.setChecked(false)
                }
                section.paymentList.lastCheckedRB = rb
                rb!!.isChecked = true
                // Both timers are stopped before proceedtoPay, so neither keeps counting once
                // payment starts.
                if(section.paymentList.payment_timer!=null) {
                    section.paymentList.payment_timer!!.cancel()
                }
                if(section.paymentList.eligibilityTimer!=null) {
                    section.paymentList.eligibilityTimer!!.cancel()
                }
                section.paymentList.proceedtoPay(payment.paymentName)
            }else{
                Toast.makeText(
                    section.paymentList.context,
                    "You are not eligible to use " + payment.paymentLabel,
                    Toast.LENGTH_LONG
                ).show()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

}
