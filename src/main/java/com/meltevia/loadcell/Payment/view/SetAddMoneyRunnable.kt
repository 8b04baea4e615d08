/*
 * Prepares the add-money section of PaymentList when run. It locks the add_money field and shows
 * the wallet checkbox only when the wallet balance is positive and below the total. It seeds
 * add_money with the total, less the wallet balance if that box is already checked. It then
 * attaches the wallet, add_50, add_100 and add_200 checkbox listeners and the own-amount watcher,
 * each holding this object to reach paymentList.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.meltevia.loadcell.R

class SetAddMoneyRunnable(val paymentList: PaymentList): Runnable{
    override fun run() {
        val edt = paymentList.requireView().findViewById<EditText>(R.id.add_money)
        // Disabled, so the user cannot type here and add_money changes only through the listeners
        // set up below.
        edt.isEnabled = false
        if(paymentList.walletBalance > 0 && paymentList.walletBalance < paymentList.totalAmount){
            paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).visibility = View.VISIBLE
            paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox)?.text = "Use \u20B9" + paymentList.walletBalance + " from Tiny Wallet"
        }else{
            paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).visibility = View.GONE
        }
        if(paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).isChecked && paymentList.walletBalance > 0 && paymentList.walletBalance < paymentList.totalAmount){
            // Example: a total of 500 with 120 in the wallet and the box checked seeds 380.
            paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(paymentList.totalAmount - paymentList.walletBalance))

        }else{
            paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(paymentList.totalAmount))
        }


        paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).setOnCheckedChangeListener(
            WalletCheckedListener(this))
        paymentList.requireView().findViewById<CheckBox>(R.id.add_50).setOnCheckedChangeListener(
            Add50CheckedListener(this))
        paymentList.requireView().findViewById<CheckBox>(R.id.add_100).setOnCheckedChangeListener(
            Add100CheckedListener(this))
        paymentList.requireView().findViewById<CheckBox>(R.id.add_200).setOnCheckedChangeListener(
            Add200CheckedListener(this))
        // addTextChangedListener adds a watcher rather than replacing one, so each run puts
        // another watcher on add_own_amt, while the checkbox setters replace their listener.
        paymentList.requireView().findViewById<EditText>(R.id.add_own_amt).addTextChangedListener(
            AddOwnAmountWatcher(this)
        )
    }
}
