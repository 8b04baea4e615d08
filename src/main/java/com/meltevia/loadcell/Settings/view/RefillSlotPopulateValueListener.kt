/*
 * Copies a number picker's new value into the item's quantity_on_tray and stores the item in the
 * fragment's map under its key.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import com.meltevia.loadcell.Pojos.RefillItem
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

internal class RefillSlotPopulateValueListener(private val populationListener: RefillPopulationListener, private val views: Array<View?>, private val item: RefillItem, private val key: String) : ValueChangedListener {
    override fun valueChanged(value: Int, action: ActionEnum) {
        (views[3] as NumberPicker).value = value
        item.quantity_on_tray = value
        populationListener.fragment.map.put(key, item)
    }

}
