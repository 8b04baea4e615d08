/*
 * After the rows draw, a light grey bar is painted across the padded width, starting at each
 * visible child's bottom edge.
 */
package com.meltevia.loadcell.Door.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.RecyclerView

/**
 * Draws a thin grey line under each bill row.
 */
class SimpleDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = Color.LTGRAY }
    /**
     * Density is cut to an integer, at least 1 pixel: 1.5 gives 1, 3.0 gives 3, 0.75 gives 1.
     */
    private val height = Math.max(1, context.resources.displayMetrics.density.toInt())

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val top = parent.getChildAt(i).bottom.toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + height, paint)
        }
    }
}
