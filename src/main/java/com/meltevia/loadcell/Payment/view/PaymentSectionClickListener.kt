/*
 * Handles a tap on one payment option row. It records the row's position and name on paymentList
 * first. For an enabled option it moves the checked radio button to this row, cancels the payment
 * and eligibility timers and calls proceedtoPay. A disabled option only gets a toast.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import com.meltevia.loadcell.R

class PaymentSectionClickListener(private val paymentList: PaymentList, private val position : Int, private val payment: PaymentList.Payment,private val itemHolder: PaymentList.ItemViewHolder): View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            paymentList.index = position
            paymentList.selectedpay = payment.paymentName
            if(payment.enabled) {
                val rb = itemHolder.rootView.findViewById<RadioButton>(R.id.rb)
                // lastCheckedRB holds the previously selected row's button, so unchecking it
                // leaves only one option checked across rows.
                if (paymentList.lastCheckedRB != null) {
                    paymentList.lastCheckedRB!!.setChecked(false)
                }
                paymentList.lastCheckedRB = rb
                rb!!.isChecked = true
                if(paymentList.payment_timer!=null) {
                    paymentList.payment_timer!!.cancel()
                }
                if(paymentList.eligibilityTimer!=null) {
                    paymentList.eligibilityTimer!!.cancel()
                }
                paymentList.proceedtoPay(payment.paymentName)
            }else{
                Toast.makeText(
                    paymentList.context,
                    "You are not eligible to use " + payment.paymentLabel,
                    Toast.LENGTH_LONG
                ).show()
            }
        }catch (e:Exception){
            // Any exception is printed and swallowed, so the click has no effect past the step
            // that failed.
            e.printStackTrace()
        }
    }

}
