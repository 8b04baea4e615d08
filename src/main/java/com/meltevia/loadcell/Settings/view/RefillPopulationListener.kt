/*
 * Binds each refill row to the RefillItem stored in fragment.map rather than to the item passed
 * in. Picker and checkbox edits go to listeners that get the same map key.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Pojos.RefillItem
import com.travijuu.numberpicker.library.NumberPicker

class RefillPopulationListener(internal val fragment: RefillSlotFragment) : PopulationListener<RefillItem> {

    /**
     * views holds, in order, the tray id, SKU name, stored quantity, quantity picker, SKU id and
     * checkbox. The checkbox listener is cleared before isChecked is set, so the listener already
     * on that checkbox does not fire for the new value.
     */
    override fun populateFrom(convertview: View, position: Int, item: RefillItem, views: Array<View?>?) {

        // The key joins tray and SKU with a comma; for example, tray 3 and SKU 17 give "3,17".
        // getValue throws if the map has no entry for it.
        val key = item.tray_id.toString() + "," + item.sku_id
        val value: RefillItem = fragment.map.getValue(key)

        if (views == null) {
            throw NullPointerException()
        }
        (views[0] as TextView).text = value.tray_id.toString()
        (views[1] as TextView).text = value.sku_name
        (views[2] as TextView).text = value.quantity_in_db.toString()
        (views[3] as NumberPicker).value = value.quantity_on_tray
        (views[3] as NumberPicker).setValueChangedListener(RefillSlotPopulateValueListener(this, views, value, key))


        (views[4] as TextView).text = value.sku_id.toString()
        (views[5] as CheckBox).setOnCheckedChangeListener(null)
        (views[5] as CheckBox).isChecked = value.check_enabled
        (views[5] as CheckBox).setOnCheckedChangeListener(RefillSlotPopulateCheckListener(this, value, key));

    }


    /**
     * Row clicks and row creation do nothing here.
     */
    override fun itemClick(position: Int, mView: View) {

    }

    override fun onRowCreate(view: Array<View?>?) {

    }


}
