// Stand-in for travijuu's NumberPicker (com.travijuu.numberpicker.library.NumberPicker).
// Not the library: a row of "-", the value and "+", holding the value within min..max.
package com.travijuu.numberpicker.library

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener

class NumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val display = TextView(context)
    // The value as last set; it is read clamped to the current bounds, so bounds set after the value still apply.
    private var requested = 0

    var min = 0
        set(v) { field = v; refresh() }
    var max = Int.MAX_VALUE
        set(v) { field = v; refresh() }
    var value: Int
        get() = maxOf(min, minOf(max, requested))
        set(v) { requested = v; refresh() }

    /** Called when "+" or "-" changes the value; setting value in code does not call it. */
    var valueChangedListener: ValueChangedListener? = null
        @JvmName("assignValueChangedListener") set

    fun setValueChangedListener(listener: ValueChangedListener?) {
        valueChangedListener = listener
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        display.gravity = Gravity.CENTER
        addView(step("-", -1, ActionEnum.DECREMENT))
        addView(display, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(step("+", 1, ActionEnum.INCREMENT))
        refresh()
    }

    private fun step(label: String, delta: Int, action: ActionEnum) = Button(context).apply {
        text = label
        // a theme's button minimum width would take the whole row, hiding the value and "+"
        minWidth = 0
        minimumWidth = 0
        setOnClickListener {
            val next = value + delta
            if (next in min..max) {
                requested = next
                refresh()
                valueChangedListener?.valueChanged(next, action)
            }
        }
    }

    private fun refresh() {
        display.text = value.toString()
    }
}
