package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows message on the error page without a retry; HandleProductNotFoundTimer goes to setup 10 s
 * later.
 */
class ProductNotFoundHandler(val fragment: ProductListFragment, private val message: String) : Runnable {
    override fun run() {
        val activity = fragment.activity as MainActivity? ?: return
        activity.showError()
        activity.findViewById<TextView>(R.id.error_text1).text = message
        activity.findViewById<Button>(R.id.error_tryagain).visibility = View.GONE
        fragment.errorTimer?.cancel()
        fragment.errorTimer = HandleProductNotFoundTimer(this, 10000, 1000).start()
    }
}
