/*
 * Clears the continue_shopping button's tint list and attaches ContinueShoppingClickListener,
 * which receives this runnable.
 */
package com.meltevia.loadcell.v2UI.view

import android.widget.Button

import com.meltevia.loadcell.R

class ContinueShoppingRunnable(val fragment: MobileFragment) : Runnable {
    override fun run()
    {
        fragment.activity!!.findViewById<Button>(R.id.continue_shopping).backgroundTintList = null
        fragment.activity!!.findViewById<Button>(R.id.continue_shopping).setOnClickListener(ContinueShoppingClickListener(this))
    }
}
