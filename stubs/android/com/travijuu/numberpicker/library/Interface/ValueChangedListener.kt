// Stand-in for travijuu's NumberPicker library (com.travijuu.numberpicker.library.Interface.ValueChangedListener).
// Not the library: told the new value and which button changed it.
package com.travijuu.numberpicker.library.Interface

import com.travijuu.numberpicker.library.Enums.ActionEnum

fun interface ValueChangedListener {
    fun valueChanged(value: Int, action: ActionEnum)
}
