package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.TextView

import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.R

/**
 * Fills the "Door n" cards of SettingsDoorFragment; a tap opens that door unless one is already
 * being opened (door_id is set until setDefaultButtonView clears it).
 */
class DoorListPopulationListener(private val fragment: SettingsDoorFragment) : PopulationListener<String> {
    override fun onRowCreate(rowViews: Array<View?>?) {
    }

    override fun populateFrom(view: View, position: Int, text: String, rowViews: Array<View?>?) {
        val doorText = rowViews!![0] as TextView
        doorText.text = text
        // The door number is the part after "Door ", e.g. "Door 3" gives 3.
        val doorNumber = text.substringAfterLast(" ").toInt()
        if (doorNumber == fragment.door_id) {
            doorText.setTextColor(fragment.resources.getColor(R.color.black, null))
            doorText.background = fragment.resources.getDrawable(R.drawable.button_border_green, null)
        } else {
            doorText.setTextColor(fragment.resources.getColor(R.color.black, null))
            doorText.background = fragment.resources.getDrawable(R.drawable.button_border_grey, null)
        }
        doorText.setOnClickListener {
            if (fragment.door_id == 0) {
                fragment.door_id = doorNumber
                doorText.setTextColor(fragment.resources.getColor(R.color.black, null))
                doorText.background = fragment.resources.getDrawable(R.drawable.button_border_green, null)
                fragment.selectedDoor()
            }
        }
    }

    override fun itemClick(position: Int, mView: View) {
    }
}
