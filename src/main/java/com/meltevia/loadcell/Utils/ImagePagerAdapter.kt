/*
 * Builds one ImageView per drawable id as the pager asks for each page, and removes that view
 * again when the pager drops the page.
 */
package com.meltevia.loadcell.Utils

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/** Pages of drawables: type 1 the door carousel (fitted), type 2 its background (filled). */
class ImagePagerAdapter(private val context: Context?, private val images: IntArray, private val type: Int) : PagerAdapter() {
    override fun getCount(): Int = images.size

    /**
     * instantiateItem returns the ImageView itself as the page key, so a view matches its page
     * only when it is that same instance.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context ?: container.context)
        // Any type other than 2 is fitted, not only 1.
        imageView.scaleType = if (type == 2) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        imageView.setImageResource(images[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
