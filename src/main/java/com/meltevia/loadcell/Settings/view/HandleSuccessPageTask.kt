/*
 * Turns the shared error screen into a success page. The refill result replaces error_text1, the
 * second text and the retry button are hidden, the countdown text is shown, and a tick image is
 * set. A 4 s RefillSlotErrorTimer ticking each second is stored in fragment.errorTimer. On its
 * first finish it syncs the images; on the next it returns to MachineSettings.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class HandleSuccessPageTask(internal val fragment: RefillSlotFragment, private val result: String) : Runnable {
    override fun run() {
        fragment.hideNavigation()
        fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.GONE)
        (fragment.activity!! as MainActivity).showError()
        // The timer reads the fragment through this task, and each tick writes the seconds left
        // into error_timer, which is made visible below.
        fragment.errorTimer = RefillSlotErrorTimer(this, 4000, 1000).start()
        if (fragment.activity != null) {
            val errorText1 = fragment.activity!!.findViewById<TextView>(R.id.error_text1)
            errorText1?.text = result
        }
        if (fragment.activity != null) {
            val errorText2 = fragment.activity!!.findViewById<TextView>(R.id.error_text2)
            errorText2?.visibility = View.INVISIBLE
        }
        if (fragment.activity != null) {
            val errorTimer = fragment.activity!!.findViewById<TextView>(R.id.error_timer)
            errorTimer?.visibility = View.VISIBLE
        }
        if (fragment.activity != null) {
            val tryAgain = fragment.activity!!.findViewById<Button>(R.id.error_tryagain)
            tryAgain?.visibility = View.INVISIBLE
        }

        if (fragment.activity != null) {
            val errorImgView: ImageView? = fragment.activity!!.findViewById(R.id.error_img)
            errorImgView?.setBackground(fragment.resources.getDrawable(R.drawable.tick3))
        }
    }

}
