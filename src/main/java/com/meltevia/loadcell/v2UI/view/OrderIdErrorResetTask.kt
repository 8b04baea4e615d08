package com.meltevia.loadcell.v2UI.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.meltevia.loadcell.R

/**
 * Posted five seconds after the error is shown. Restores the OK button and clears both the error
 * text and the typed order id. Does nothing once the fragment's view is gone.
 */
class OrderIdErrorResetTask(val task: OrderIdErrorRunnable) : Runnable {
    override fun run()
    {
        if (task.fragment.view == null) return
        task.fragment.view!!.findViewById<TextView>(R.id.dunzo_error_text).visibility = View.GONE
        task.fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).setBackgroundResource(R.drawable.tm_ok_circle)
        task.fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).isEnabled = true
        task.fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).isClickable = true
        task.fragment.view!!.findViewById<Button>(R.id.dunzo_ok_btn).backgroundTintList = null
        task.fragment.view!!.findViewById<TextView>(R.id.dunzo_error_text).text = ""
        task.fragment.view!!.findViewById<EditText>(R.id.dunzo_id_input).setText("")
    }
}
