/*
 * Records a slot's checkbox state on its refill item, stores the item in the fragment's map under
 * its key and keeps a shared checked count on the fragment. The submit button is enabled with a
 * green border only when that count equals the fragment's item count; otherwise it is disabled and
 * grey.
 */
package com.meltevia.loadcell.Settings.view

import android.widget.CompoundButton

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Pojos.RefillItem
import com.meltevia.loadcell.R

internal class RefillSlotPopulateCheckListener(private val populationListener: RefillPopulationListener, private val item: RefillItem, private val key: String) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        item.check_enabled = isChecked
        // put replaces any earlier entry for this key, so each slot keeps one item in the map.
        populationListener.fragment.map.put(key, item)
        if (isChecked) {
            populationListener.fragment.checkCount++;
        } else {
            populationListener.fragment.checkCount--;
        }
        // For example, with 3 items and a count of 3 the button is enabled, and unchecking one
        // drops the count to 2 and disables it.
        if (populationListener.fragment.checkCount == populationListener.fragment.items!!.size) {
            populationListener.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setEnabled(true)
            populationListener.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setBackground(populationListener.fragment.getResources().getDrawable(R.drawable.button_border_green, null))
            populationListener.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit).setTextColor(populationListener.fragment.getResources().getColor(R.color.black))
        } else {
            populationListener.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setEnabled(false);
            populationListener.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setBackground(populationListener.fragment.getResources().getDrawable(R.drawable.button_border_grey, null));
        }
    }
}
