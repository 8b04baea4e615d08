/*
 * Keeps the add_money total in step with the add_100 checkbox: checking adds 100 to the amount now
 * shown and unchecking takes 100 off, formatted through paymentList.df.
 */
package com.meltevia.loadcell.Payment.view

import android.widget.CompoundButton
import android.widget.EditText
import com.meltevia.loadcell.R

class Add100CheckedListener(private val owner: SetAddMoneyRunnable): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        val edt = owner.paymentList.requireView().findViewById<EditText>(R.id.add_money)
        // Empty or unparseable text counts as 0, so checking from a blank field shows 100.
        val amt = edt.text.toString().toDoubleOrNull() ?: 0.0

        if (isChecked){
            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt + 100))
        }else{

            owner.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(owner.paymentList.df.format(amt - 100))
        }
    }
}
