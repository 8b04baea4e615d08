package com.meltevia.loadcell.Door.view

import android.view.View
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

/**
 * Open button: stops the page timeout, fills the carousel with the picked doors and opens the
 * first of them.
 */
class OpenDoorClickListener(private val fragment: DoorOpenFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.countDownTimer?.cancel()
        (v as CircularProgressButton?)?.startAnimation()
        fragment.setupViewPager()
        fragment.carouselInit()
        fragment.checkDoor()
    }
}
