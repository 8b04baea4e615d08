// Stand-in for goodiebag's CarouselPicker (in.goodiebag.carouselpicker). Not the library: a ViewPager
// whose CarouselViewAdapter shows one drawable a page.
package `in`.goodiebag.carouselpicker

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * A plain ViewPager showing one page at a time; the library shows neighbouring items beside the
 * current one and scales them.
 */
class CarouselPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    class CarouselViewAdapter(private val context: Context, private val drawables: List<Int>) : PagerAdapter() {
        override fun getCount() = drawables.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(context)
            image.setImageResource(drawables[position])
            container.addView(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }
}
