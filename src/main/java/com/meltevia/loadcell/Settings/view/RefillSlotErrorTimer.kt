package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Runs while the success page shows. The first time it finishes, the product images are synced
 * (their result shows the page again); the next time, the screen returns to MachineSettings.
 */
internal class RefillSlotErrorTimer(private val task: HandleSuccessPageTask, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val text = String.format("%02d", millisUntilFinished / 1000)
        task.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$text sec left"
    }

    override fun onFinish() {
        val fragment = task.fragment
        if (fragment.activity == null) {
            return
        }
        if (!fragment.isImageSynced) {
            fragment.isImageSynced = true
            fragment.refillSlotModel.getImageUrlList()
        } else {
            (fragment.activity!! as MainActivity).changeFragment(MachineSettings(), true, false, false)
        }
    }
}
