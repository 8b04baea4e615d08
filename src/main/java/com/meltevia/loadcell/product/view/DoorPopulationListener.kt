/*
 * Fills each door row of the product list. The first row view shows the label and gets a green
 * border when its door matches the fragment's doorSelected, and the second view is visible only
 * for that door. Tapping a label restarts the fragment's countdown, stores that door and calls
 * selectedDoor() so the fragment can redraw the highlight.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.R

class DoorPopulationListener (private val fragment: ProductListFragment) : PopulationListener<String> {
    override fun onRowCreate(rowViews: Array<View>?) {

    }

    override fun populateFrom(
        view: View,
        position: Int,
        text: String,
        rowViews: Array<View>?
    ) {
        (rowViews!![0] as TextView).text = text
        // The door number is the last character of the label
        val doorNumber = text.get(text.length-1).toString().toInt()
        // For example, a label ending in "3" is highlighted while doorSelected is 3.
        if (doorNumber == fragment.doorSelected) {
            (rowViews[0] as TextView).setTextColor(fragment.resources.getColor(R.color.black,null))
            (rowViews[0] as TextView).background = fragment.resources.getDrawable(R.drawable.button_border_green,null)
            rowViews[1].visibility = View.VISIBLE
        } else {
            (rowViews[0] as TextView).setTextColor(fragment.resources.getColor(R.color.white,null))
            (rowViews[0] as TextView).background = fragment.resources.getDrawable(R.drawable.border_black,null)
            rowViews[1].visibility = View.GONE
        }

        (rowViews[0] as TextView).setOnClickListener {
            // Cancelling before starting makes every tap restart the countdown from its full
            // length.
            fragment.countDownTimer?.cancel()
            fragment.countDownTimer?.start()
            fragment.doorSelected = doorNumber
            fragment.selectedDoor()
        }
    }

    override fun itemClick(position: Int, mView: View) {
    }
}
