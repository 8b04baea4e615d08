/*
 * Moves the wallet balance in or out of the add_money total as the wallet checkbox toggles.
 * Checking subtracts paymentList.walletBalance from the shown amount and unchecking adds it back.
 */
package com.meltevia.loadcell.Payment.view

import android.widget.CompoundButton
import android.widget.EditText
import com.meltevia.loadcell.R

class WalletCheckedListener(private val owner: SetAddMoneyRunnable): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val edt = owner.paymentList.requireView().findViewById<EditText>(R.id.add_money)
        val amt = edt.text.toString().toDoubleOrNull() ?: 0.0
        if (isChecked){
            // Example: 500 shown with a balance of 120 becomes 380.
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt - owner.paymentList.walletBalance))
        } else{
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt + owner.paymentList.walletBalance))
        }
    }

}
