package com.meltevia.loadcell.Settings.view

import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.R

/**
 * Asks the machine to open the selected door (door_open_init true) and greys out next until the
 * door is closed again.
 */
class OpenDoorRunnable(private val fragment: SettingsDoorFragment) : Runnable {
    override fun run() {
        val view = fragment.view ?: return
        view.findViewById<CircularProgressButton>(R.id.next).isEnabled = false
        view.findViewById<CircularProgressButton>(R.id.next).background = fragment.resources.getDrawable(R.drawable.button_border_grey, null)
        view.findViewById<TextView>(R.id.opendoortv).text = "Opening door " + fragment.door_id
        fragment.doorOpenModel.sendOrderStatusRequest(fragment.door_id, true)
    }
}
