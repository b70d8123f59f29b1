/*
 * Treats items as the same only when they are equal, so an item whose fields changed shows as a
 * removal plus an insertion rather than a change.
 */
package com.vallelix.ui

import androidx.recyclerview.widget.DiffUtil

/** Compares two lists of equatable items. */
class CommonDiffUtilCallback(private val oldItems: List<Any>, private val newItems: List<Any>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItems[oldItemPosition] == newItems[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = areItemsTheSame(oldItemPosition, newItemPosition)
}
