/*
 * Holds the single text view of a simple list row; Type pairs each recipient kind with its
 * lowercase string.
 */
package com.vallelix.controller.recipient

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of a recipient list: a user, a group or the whole network. */
class RecipientViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameTextView: TextView = itemView.findViewById(android.R.id.text1)

    enum class Type(val recipientType: String) { USER("user"), GROUP("group"), NETWORK("network") }
}
