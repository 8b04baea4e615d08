package com.meltevia.loadcell.v2UI.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.Button

import com.meltevia.loadcell.R

class ContinueShoppingClickListener(val task: ContinueShoppingRunnable) : View.OnClickListener {
    override fun onClick(view: View?)
    {
        task.fragment.stopTimer()
        // Detaches the listener and greys the button so repeat taps cannot start another auth
        // until ContinueShoppingRunnable re-arms it.
        task.fragment.activity!!.findViewById<Button>(R.id.continue_shopping).setOnClickListener(null)
        task.fragment.activity!!.findViewById<Button>(R.id.continue_shopping).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
        task.fragment.otpModel.initAuth(task.fragment.phone, "order")
    }
}
