package com.meltevia.loadcell.Utils

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View

/** Shrinks and fades the pages beside the centred one, for the door carousel. */
class CarouselEffectTransformer(context: Context?) : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val scale = 1f - 0.2f * Math.min(1f, Math.abs(position))
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = 0.5f + 0.5f * scale
    }
}
