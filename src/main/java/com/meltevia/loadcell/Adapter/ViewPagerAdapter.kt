/*
 * Each page is an ImageView decoded from a file in the app's private productimages directory,
 * named by the string at that position, and the view itself serves as the page key the pager hands
 * back.
 */
package com.meltevia.loadcell.Adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File

/** The home banners: one page a saved image, named as in the private "productimages" folder. */
class ViewPagerAdapter(private val context: Context) : PagerAdapter() {
    private var images = ArrayList<String>()

    fun setImages(images: ArrayList<String>) {
        this.images = images
    }

    override fun getCount(): Int = images.size

    /**
     * The identity check works because instantiateItem returns the ImageView as the key.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        val file = File(context.getDir("productimages", Context.MODE_PRIVATE), images[position])
        // decodeFile yields null for a missing or unreadable file, leaving that page blank.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
