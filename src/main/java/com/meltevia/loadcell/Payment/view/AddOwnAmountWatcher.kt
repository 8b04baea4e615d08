/*
 * Rebuilds the add_money total from scratch each time add_own_amt is edited, rather than shifting
 * it by a delta like the checkbox listeners. It starts from paymentList.totalAmount and subtracts
 * the wallet balance under the same conditions SetAddMoneyRunnable uses. It then adds 50, 100 and
 * 200 for each checked extra and adds the typed amount. A lone zero typed into the field is
 * cleared.
 */
package com.meltevia.loadcell.Payment.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import com.meltevia.loadcell.R

class AddOwnAmountWatcher(private val owner: SetAddMoneyRunnable): TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    // Recomputes the amount to add from the total, the wallet and the selected extras plus the typed amount
    override fun onTextChanged(amt: CharSequence?, start: Int, before: Int, count: Int) {
        var base = owner.paymentList.totalAmount
        val wallet_check = owner.paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox)
        if(wallet_check.isChecked && owner.paymentList.walletBalance >0 && owner.paymentList.walletBalance < owner.paymentList.totalAmount) {
            // Example: total 500, wallet 120 checked, add_100 checked and 30 typed gives 500 - 120
            // + 100 + 30 = 510.
            base = base - owner.paymentList.walletBalance
        }
        val add_50_check = owner.paymentList.requireView().findViewById<CheckBox>(R.id.add_50)
        if(add_50_check.isChecked) {
           base += 50
        }
        val add_100_check = owner.paymentList.requireView().findViewById<CheckBox>(R.id.add_100)
        if(add_100_check.isChecked) {
            base += 100
        }
        val add_200_check = owner.paymentList.requireView().findViewById<CheckBox>(R.id.add_200)
        if(add_200_check.isChecked) {
            base += 200
        }
        var add_amount = 0.0
        try {
            // Blank or non-numeric input leaves add_amount at 0.
            add_amount = amt.toString().toDouble()
        }catch (e:Exception){
        }
        owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(base + add_amount))
    }

    override fun afterTextChanged(edt: Editable?) {
        if(edt!!.length == 1 && edt.toString() == "0"){
            // Setting the text fires onTextChanged again with an empty value, which recomputes the
            // total with no typed amount.
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_own_amt).setText("")
        }
    }
}
