/*
 * Adapter delegate that draws a task feedback row and forwards a tap on it as that row's URL. It
 * claims items of type TaskFeedbackUiModel and inflates item_feedback for them. Binding only swaps
 * the item that the holder's click listener reads.
 */
package com.vallelix.ui.fragments.tasks

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflate
import com.vallelix.ui.models.TaskUiModel
import java.net.URL
import nl.vallelix.flexjet.R
import nl.vallelix.vallelix.R.id as VallelixIds

class TasksFeedbackDelegate(private val itemClickListener: (URL) -> Unit) : AdapterDelegate<TaskUiModel.TaskFeedbackUiModel, TasksFeedbackDelegate.ViewHolder> {

    override fun getViewType(): Int {
        // The class hash serves as the view type, so every instance of this delegate reports the
        // same value.
        return TasksFeedbackDelegate::class.java.hashCode()
    }

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is TaskUiModel.TaskFeedbackUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = parent.inflate(R.layout.item_feedback)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(item: TaskUiModel.TaskFeedbackUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var item: TaskUiModel.TaskFeedbackUiModel

        init {
            itemView.run {
                findViewById<ConstraintLayout>(VallelixIds.feedbackContainer).apply {
                    // Reads item at click time, not at setup, so the listener is attached once and
                    // follows each rebind; a click before the first bind throws because item is
                    // lateinit.
                    setOnClickListener { itemClickListener(item.url) }
                }

                findViewById<TextView>(VallelixIds.informationTextView).apply {
                    // The text is the same for every row, so it is set once when the holder is
                    // built.
                    text = itemView.context.getString(R.string.TASKS_FEEDBACK_INFORMATION)
                }
            }
        }

        fun bind(newItem: TaskUiModel.TaskFeedbackUiModel) {
            item = newItem
        }
    }
}
