package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows msg on the error screen, without its retry button, and starts the fragment's errorTimer,
 * which returns to MachineSettings. Shared by the Handle*ErrorTask runnables of RefillSlotFragment.
 */
internal fun showRefillSlotError(fragment: RefillSlotFragment, msg: String) {
    val activity = fragment.activity ?: return
    fragment.hideNavigation()
    activity.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE
    (activity as MainActivity).showError()
    activity.findViewById<TextView>(R.id.error_text1)?.text = msg
    activity.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
    activity.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
    fragment.errorTimer?.start()
}
