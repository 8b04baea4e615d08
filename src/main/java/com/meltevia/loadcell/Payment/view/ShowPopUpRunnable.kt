/*
 * Builds and shows a dialog whose body is a WebView of a bundled terms page, with Close and Accept
 * listeners. It then starts a timer that cancels the dialog if the user does not answer in time.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.webkit.WebView

import kotlin.jvm.internal.Ref

class ShowPopUpRunnable(val paymentList: PaymentList) : Runnable {
    override fun run() {
        try {

            val d = Ref.ObjectRef<DialogInterface?>()
            d.element = null
            val view = WebView(paymentList.context!!)
            view.loadUrl("file:///android_asset/terms.html")
            val dialogBox = AlertDialog.Builder(paymentList.context!!)
            dialogBox.setTitle("        LAZYPAY TERMS AND CONDITIONS")
            dialogBox.setView(view)
            val alertDialog = dialogBox.create()
            dialogBox.setNegativeButton("Close", CloseClickListener(this@ShowPopUpRunnable, d, alertDialog))
            dialogBox.setPositiveButton("Accept", AcceptClickListener(this@ShowPopUpRunnable, alertDialog))

            val alert = dialogBox.show()

            // The timer is kept on paymentList so the Close listener can cancel it; it runs for
            // 30000 ms and ticks every 1000 ms.
            paymentList.lp_transaction_timer = TermsCountDownTimer(alert, 30000, 1000).start()

        } catch (e: Exception) {
            // Any failure, such as a null context, is only logged.
            e.printStackTrace()
        }
    }
}
