/*
 * Rows are inflated from the single layout given to setLayoutTextViews, their views found once per
 * row by id, and every fill and click goes to the PopulationListener, so both setters must run
 * before the RecyclerView asks for rows.
 */
package com.meltevia.loadcell.Adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** A RecyclerView adapter over a list, whose rows (one layout) are filled by a PopulationListener. */
class CommonRecyclerAdapter<T>(private val context: Context?, private val items: ArrayList<T>) :
        RecyclerView.Adapter<CommonRecyclerAdapter.RowHolder>() {
    private var layoutId = 0
    private var viewIds = IntArray(0)
    private var populationListener: PopulationListener<T>? = null

    class RowHolder(itemView: View, val views: Array<View?>) : RecyclerView.ViewHolder(itemView)

    fun setLayoutTextViews(layoutId: Int, viewIds: IntArray) {
        this.layoutId = layoutId
        this.viewIds = viewIds
    }

    fun setPopulationListener(listener: PopulationListener<T>) {
        populationListener = listener
    }

    fun addAll(list: List<T>) {
        // Appends to the caller's list itself; the adapter is not notified here.
        items.addAll(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val row = LayoutInflater.from(context ?: parent.context).inflate(layoutId, parent, false)
        // views keeps the order of viewIds; an id absent from the layout leaves null in its slot.
        val views = Array<View?>(viewIds.size) { row.findViewById(viewIds[it]) }
        populationListener?.onRowCreate(views)
        return RowHolder(row, views)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        populationListener?.populateFrom(holder.itemView, position, items[position], holder.views)
        // adapterPosition is read at click time, so a row that has moved reports its current
        // index.
        holder.itemView.setOnClickListener { populationListener?.itemClick(holder.adapterPosition, it) }
    }

    override fun getItemCount(): Int = items.size
}
