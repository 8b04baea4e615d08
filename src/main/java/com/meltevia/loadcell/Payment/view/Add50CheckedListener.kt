/*
 * Adjusts the add_money total by 50 as the add_50 checkbox toggles, reading the shown amount and
 * writing the result back through paymentList.df.
 */
package com.meltevia.loadcell.Payment.view

import android.widget.CompoundButton
import android.widget.EditText
import com.meltevia.loadcell.R

class Add50CheckedListener(private val owner: SetAddMoneyRunnable): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val edt = owner.paymentList.requireView().findViewById<EditText>(R.id.add_money)
        val amt = edt.text.toString().toDoubleOrNull() ?: 0.0
        if (isChecked){

            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt + 50))
        } else{
            // Unchecking subtracts from the current field value, so any other amounts already in
            // it stay, e.g. 350 becomes 300.
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt - 50))
        }
    }
}
