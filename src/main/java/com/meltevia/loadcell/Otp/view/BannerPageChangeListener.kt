/*
 * Keeps a ViewPager's banner indicator dots in step with the page. On each page selection it
 * reaches the fragment's dots through the given SetBannerRunnable and repaints them, while scroll
 * callbacks do nothing.
 */
package com.meltevia.loadcell.Otp.view

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager

import com.meltevia.loadcell.R

internal class BannerPageChangeListener(private val parent: SetBannerRunnable) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        for (i in 0 until parent.fragment.dotscount) {
            parent.fragment.dots!![i]?.setImageDrawable(
                ContextCompat.getDrawable(
                    parent.fragment.requireContext(),
                    R.drawable.nonactive_dot
                )
            )
        }
        // This runs after the reset loop, so only the selected dot stays active among those reset;
        // position must be a valid index into the dots array.
        parent.fragment.dots!![position]?.setImageDrawable(
            ContextCompat.getDrawable(
                parent.fragment.requireContext(),
                R.drawable.active_dot
            )
        )
    }
}
