package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows the door error on the error screen and starts the fragment's errorTimer, which opens a
 * fresh SettingsDoorFragment after 10 s.
 */
class OpenDoorErrorRunnable(private val fragment: SettingsDoorFragment) : Runnable {
    override fun run() {
        val activity = fragment.activity ?: return
        activity.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE
        (activity as MainActivity).showError()
        activity.findViewById<TextView>(R.id.error_text1)?.text = "Unable to open door " + fragment.door_id
        activity.findViewById<TextView>(R.id.error_text2)?.text = "Please try again."
        activity.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
        fragment.errorTimer?.cancel()
        fragment.errorTimer = ErrorCountDownTimer(fragment, 10000, 1000).start()
    }
}
