package com.meltevia.loadcell.Settings.view

import android.view.View

import com.meltevia.loadcell.MainActivity

/**
 * Next on the door refill screen: the doors are done, so the refill is completed on
 * RefillSlotFragment.
 */
class NextButtonListener(private val fragment: SettingsDoorFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = fragment.activity ?: return
        fragment.errorTimer?.cancel()
        (activity as MainActivity).changeFragment(RefillSlotFragment(), true, false, false)
    }
}
