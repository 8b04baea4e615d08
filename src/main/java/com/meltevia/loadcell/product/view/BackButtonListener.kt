/*
 * Handles the product list's back button: on the UI thread it logs a back-pressed event, stops the
 * fragment's countdown timer, then replaces the screen with a new MobileFragment.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.v2UI.view.MobileFragment
import java.util.HashMap

class BackButtonListener(private val fragment: ProductListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Does nothing when the fragment is no longer attached to an activity.
        fragment.activity?.run {
            runOnUiThread {
                EventLogger.addEvent(fragment.context!!, Event.PRODUCTS_BACK_PRESSED, HashMap())
                fragment.countDownTimer!!.cancel()
                (fragment.activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
            }
        }
    }

}
