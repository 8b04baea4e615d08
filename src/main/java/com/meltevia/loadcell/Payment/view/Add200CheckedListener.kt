/*
 * Keeps the add_money total in step with the add_200 checkbox, adding 200 to the shown amount on
 * check and removing it on uncheck. SetAddMoneyRunnable attaches it after the field gets its
 * starting value.
 */
package com.meltevia.loadcell.Payment.view

import android.widget.CompoundButton
import android.widget.EditText
import com.meltevia.loadcell.R

class Add200CheckedListener(private val owner: SetAddMoneyRunnable): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val edt = owner.paymentList.requireView().findViewById<EditText>(R.id.add_money)
        // Empty or unparseable add_money text counts as 0.
        val amt = edt.text.toString().toDoubleOrNull() ?: 0.0
        if (isChecked) {
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt + 200))
        } else{
            // Example: 700 shown becomes 500 when unchecked.
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt - 200))
        }
    }
}
