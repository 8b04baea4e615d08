package com.meltevia.loadcell.Settings.view

import android.view.View

import com.meltevia.loadcell.MainActivity

import org.jetbrains.anko.doAsync

/**
 * Back on the door refill screen: ends the refill on the machine (/exitRefill) and returns to
 * MachineSettings.
 */
class BackButtonListener(private val fragment: SettingsDoorFragment, view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing to do once the fragment is detached.
        val activity = fragment.activity ?: return
        fragment.errorTimer?.cancel()
        // exitRefill runs off the main thread and its failure does not stop the way back.
        fragment.doAsync {
            try {
                fragment.refillModel.exitRefill()
            } catch (e: Exception) {
            }
        }
        (activity as MainActivity).changeFragment(MachineSettings(), true, false, false)
    }
}
