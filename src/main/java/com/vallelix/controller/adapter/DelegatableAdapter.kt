/*
 * Drives a RecyclerView from a mixed item list by routing each row to a delegate, which supplies
 * the view type, builds the holder and binds the item. Delegates must be added before the first
 * layout and in priority order, because the first delegate that matches wins. If no delegate
 * matches, first throws NoSuchElementException.
 */
package com.vallelix.controller.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate

/** A list adapter that hands each item to the first delegate that takes its type. */
class DelegatableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val delegates = mutableListOf<AdapterDelegate<Any, RecyclerView.ViewHolder>>()
    var items: List<Any> = emptyList()
        private set

    @Suppress("UNCHECKED_CAST")
    fun addDelegate(delegate: AdapterDelegate<*, *>) {
        delegates += delegate as AdapterDelegate<Any, RecyclerView.ViewHolder>
    }

    /**
     * The callback must already hold both the old and the new lists. The diff is computed before
     * items changes and dispatched after it, so the update calls that follow read the new list.
     */
    fun setItemsWithDiffs(newItems: List<Any>, callback: DiffUtil.Callback) {
        val diff = DiffUtil.calculateDiff(callback)
        items = newItems
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = delegateFor(position).getViewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        delegates.first { it.getViewType() == viewType }.onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        delegateFor(position).onBindViewHolder(items[position], holder)

    private fun delegateFor(position: Int) = delegates.first { it.isForViewType(items[position], position) }
}
