package com.meltevia.loadcell.Settings.view

import android.os.Handler
import android.widget.TextView

import com.meltevia.loadcell.R

import org.json.JSONObject

/**
 * Shows the door status of a /getOrderStatus reply. rstatus true means the door is closed again,
 * so another door or next can be chosen; an error other than 20001 (not ready yet) goes to the
 * error screen; otherwise the status is asked again after the reply's delay (3000 ms if absent).
 */
class OpenDoorResponseRunnable(
    private val fragment: SettingsDoorFragment,
    private val jsonResponse: JSONObject,
    private val voiceNote: String,
    private val sectionStatus: JSONObject?,
    private val sectionMain: JSONObject?
) : Runnable {
    override fun run() {
        val view = fragment.view ?: return
        if (voiceNote.isNotEmpty()) {
            fragment.speakerbox.play(voiceNote)
        }
        val mainHeader = sectionMain?.optString("Header") ?: ""
        if (mainHeader.isNotEmpty()) {
            fragment.activity?.findViewById<TextView>(R.id.toolbar_heading)?.text = mainHeader
        }
        val statusHeader = sectionStatus?.optString("Header") ?: ""
        if (statusHeader.isNotEmpty()) {
            view.findViewById<TextView>(R.id.opendoortv).text = statusHeader
        }

        if (jsonResponse.optBoolean("rstatus")) {
            fragment.setDefaultButtonView()
            return
        }
        val error = jsonResponse.optJSONObject("error")
        if (error != null && error.optInt("code") != 20001) {
            fragment.handleOpenDoorError()
            return
        }
        val delay = Math.max(jsonResponse.optLong("delay", 3000), 0L)
        Handler().postDelayed({
            if (fragment.isAdded && fragment.door_id != 0) {
                fragment.doorOpenModel.sendOrderStatusRequest(fragment.door_id)
            }
        }, delay)
    }
}
