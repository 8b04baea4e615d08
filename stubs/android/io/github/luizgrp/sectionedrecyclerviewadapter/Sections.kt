// Stand-in for luizgrp's SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter:
// SectionedRecyclerViewAdapter, StatelessSection, SectionParameters). Not the library: a RecyclerView
// adapter that lays out each section as its header row followed by its item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class SectionParameters private constructor(val itemResourceId: Int, val headerResourceId: Int?) {
    class Builder {
        private var item = 0
        private var header: Int? = null
        fun itemResourceId(id: Int) = apply { item = id }
        fun headerResourceId(id: Int) = apply { header = id }
        fun build() = SectionParameters(item, header)
    }

    companion object {
        fun builder() = Builder()
    }
}

abstract class StatelessSection(val sectionParameters: SectionParameters) {
    abstract fun getContentItemsTotal(): Int
    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    abstract fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)

    internal val hasHeader get() = sectionParameters.headerResourceId != null
    internal val rows get() = getContentItemsTotal() + if (hasHeader) 1 else 0
}

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = ArrayList<StatelessSection>()

    fun addSection(section: StatelessSection) {
        sections.add(section)
    }

    /** The section index and the item index within it (-1 for its header) of an adapter position. */
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        sections.forEachIndexed { i, s ->
            if (rest < s.rows) return Pair(i, if (s.hasHeader) rest - 1 else rest)
            rest -= s.rows
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    override fun getItemCount() = sections.sumOf { it.rows }

    // Two view types a section: 2 * index for its header, 2 * index + 1 for its items.
    override fun getItemViewType(position: Int): Int {
        val (section, item) = locate(position)
        return 2 * section + if (item < 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val s = sections[viewType / 2]
        val header = viewType % 2 == 0
        val layout = if (header) s.sectionParameters.headerResourceId!! else s.sectionParameters.itemResourceId
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (header) s.getHeaderViewHolder(view) else s.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, item) = locate(position)
        if (item < 0) sections[section].onBindHeaderViewHolder(holder) else sections[section].onBindItemViewHolder(holder, item)
    }
}
