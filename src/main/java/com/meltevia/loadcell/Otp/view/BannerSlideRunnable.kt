/*
 * Moves the banner pager one page forward on each run and wraps to the first page after the last:
 * with dotscount 3 the pages go 0, 1, 2, 0.
 */
package com.meltevia.loadcell.Otp.view

import android.support.v4.view.ViewPager
import com.meltevia.loadcell.R

class BannerSlideRunnable(private val task: OtpPhoneFragment.BannerSlideTask) : Runnable {

    override fun run() {
        // Runs only while the fragment still has its view, because requireView throws once it is
        // gone.
        if (task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp) != null) {
            if (task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.currentItem == task.fragment.dotscount - 1) {
                task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.currentItem =
                    0
            } else {
                task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).currentItem =
                    task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).currentItem + 1
            }
        }
    }
}
