package com.meltevia.loadcell.Settings.view

import android.widget.CompoundButton

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Pojos.RefillItem
import com.meltevia.loadcell.R

/**
 * Tracks how many rows are checked so that submit is enabled only once every item is checked.
 */
internal class RefillSlotPopulateCheckListener(private val adapter: RefillPopulationListener, private val item: RefillItem, private val key: String) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        item.check_enabled = isChecked
        adapter.fragment.map.put(key, item)
        if (isChecked) {
            adapter.fragment.checkCount++;
        } else {
            adapter.fragment.checkCount--;
        }
        // For example, with 3 items, checking the third makes 3 of 3 and enables submit;
        // unchecking one drops to 2 and greys it again.
        if (adapter.fragment.checkCount == adapter.fragment.items!!.size) {
            adapter.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setEnabled(true)
            adapter.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setBackground(adapter.fragment.getResources().getDrawable(R.drawable.button_border_green, null))
            adapter.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit).setTextColor(adapter.fragment.getResources().getColor(R.color.black))
        } else {
            adapter.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setEnabled(false);
            adapter.fragment.view!!.findViewById<CircularProgressButton>(R.id.submit)!!.setBackground(adapter.fragment.getResources().getDrawable(R.drawable.button_border_grey, null));
        }
    }
}
