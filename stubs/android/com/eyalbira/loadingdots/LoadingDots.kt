// Stand-in for the LoadingDots view (com.eyalbira.loadingdots.LoadingDots).
// Not the library: three dots, one lit in turn while the view is shown.
package com.eyalbira.loadingdots

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Three dark grey dots lit in turn every 300 ms are fixed here; the library reads dot count,
 * colour and timing from XML attributes.
 */
class LoadingDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private var lit = 0
    private val step = object : Runnable {
        override fun run() {
            lit = (lit + 1) % 3
            invalidate()
            if (isShown) postDelayed(this, 300)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restart()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(step)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        restart()
    }

    private fun restart() {
        removeCallbacks(step)
        if (isAttachedToWindow && isShown) postDelayed(step, 300)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width / 8f, height / 2f)
        for (i in 0 until 3) {
            paint.alpha = if (i == lit) 255 else 80
            canvas.drawCircle(width * (2 * i + 1) / 6f, height / 2f, radius, paint)
        }
    }
}
