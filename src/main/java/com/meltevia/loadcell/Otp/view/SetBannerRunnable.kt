/*
 * Switches the phone-login fragment between an auto-sliding image banner and its normal login
 * panels. With showBanner true, it hides the toolbar and login panels and builds a
 * ViewPagerAdapter over fragment.getImagesList(). It then creates one indicator dot per page in
 * SliderDots and schedules fragment.BannerSlideTask on a fresh Timer. With showBanner false, or
 * when anything in either branch throws, it clears isBannerUp, calls setUI, hides the banner,
 * detaches the adapter and cancels the timer. It shares the fragment's timer, isBannerUp, dots and
 * dotscount.
 */
package com.meltevia.loadcell.Otp.view

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.meltevia.loadcell.Adapter.ViewPagerAdapter
import com.meltevia.loadcell.R
import java.util.Timer

internal class SetBannerRunnable(val fragment: OtpPhoneFragment, private val showBanner: Boolean): Runnable {
    override fun run() {
        try {
            if (showBanner){

                val mainActivity = fragment.activity!!

                mainActivity.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE

                fragment.view!!.findViewById<RelativeLayout>(R.id.banner_view).visibility = View.VISIBLE
                fragment.view!!.findViewById<RelativeLayout>(R.id.login_view).visibility = View.GONE
                fragment.view!!.findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.GONE
                fragment.view!!.findViewById<RelativeLayout>(R.id.phone_view).visibility = View.GONE
                fragment.view!!.findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.GONE

                // A cancelled java.util.Timer cannot accept new tasks, so the old one is stopped
                // and a new one is created. This also keeps two slide tasks from running at once.
                if (fragment.timer != null) fragment.timer!!.cancel()
                fragment.timer = Timer()

                fragment.isBannerUp = true
                fragment.imm.hideSoftInputFromWindow(fragment.view!!.windowToken, 0)


                val bannerViewPager = fragment.view!!.findViewById<ViewPager>(R.id.banner_vp)
                bannerViewPager?.adapter = null

                // set adapter for the viewpager
                val mCustomPagerAdapter = ViewPagerAdapter(fragment.context!!)
                mCustomPagerAdapter.setImages(fragment.getImagesList())

                fragment.dotscount = mCustomPagerAdapter.count
                // dots holds one ImageView per page. With zero images, dots!![0] below throws, and
                // the outer catch falls back to the login UI.
                fragment.dots = arrayOfNulls(fragment.dotscount)

                fragment.view!!.findViewById<LinearLayout>(R.id.SliderDots).removeAllViews()

                for (i in 0 until fragment.dotscount) {
                    fragment.dots!![i] = ImageView(fragment.context!!)
                    fragment.dots!![i]?.setImageDrawable(ContextCompat.getDrawable(fragment.context!!, R.drawable.nonactive_dot))
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Margins are in pixels: 8 on the left and right, none above or below.
                    params.setMargins(8, 0, 8, 0)
                    fragment.view!!.findViewById<LinearLayout>(R.id.SliderDots).addView(fragment.dots!![i], params)
                }
                fragment.dots!![0]?.setImageDrawable(ContextCompat.getDrawable(fragment.context!!, R.drawable.active_dot))

                // Listeners are cleared first so that repeated runs do not stack page-change
                // listeners on the pager.
                bannerViewPager?.clearOnPageChangeListeners()
                bannerViewPager?.addOnPageChangeListener(BannerPageChangeListener(this))
                fragment.view!!.findViewById<ViewPager>(R.id.banner_vp).adapter = mCustomPagerAdapter

                try {
                    // The first slide comes after 1 second, then one every 5 seconds at a fixed
                    // rate.
                    fragment.timer?.scheduleAtFixedRate(fragment.BannerSlideTask(), 1000, 5000)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }else{
                fragment.isBannerUp = false
                fragment.setUI()

                fragment.view!!.findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
                fragment.view!!.findViewById<ViewPager>(R.id.banner_vp).adapter?.notifyDataSetChanged()
                fragment.view!!.findViewById<ViewPager>(R.id.banner_vp).adapter = null
                if (fragment.timer != null) fragment.timer!!.cancel()
            }
        } catch (e: Exception) {
            fragment.isBannerUp = false
            fragment.setUI()

            fragment.view!!.findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
            fragment.view!!.findViewById<ViewPager>(R.id.banner_vp).adapter?.notifyDataSetChanged()
            fragment.view!!.findViewById<ViewPager>(R.id.banner_vp).adapter = null
            if (fragment.timer != null) fragment.timer!!.cancel()
        }

    }
}
