/*
 * Bottom sheet offering to show or hide completed tasks. The flag passed to newInstance is kept as
 * a fragment argument and decides which option is visible. A tap reports the chosen Option to the
 * parent fragment if that fragment implements TaskOptionsSelectionListener. The sheet then closes.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.extensions.setVisible
import com.vallelix.util.argument
import nl.vallelix.flexjet.R
import nl.vallelix.vallelix.R.id as VallelixIds

class TaskOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Read in onViewCreated, so it must be assigned before the view exists, as newInstance does.
     */
    private var showPendingTasks: Boolean by argument()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_options_task, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The two options take opposite values of showPendingTasks, so they flip together; each !!
        // throws if its id is missing from the layout.
        this.view?.findViewById<View>(VallelixIds.hideCompletedTasksOption)!!.run {
            setVisible(!showPendingTasks)
        }

        this.view?.findViewById<TextView>(VallelixIds.hideCompletedTasksOption)!!.setOnClickListener(this)

        this.view?.findViewById<View>(VallelixIds.showCompletedTasksOption)!!.run {
            setVisible(showPendingTasks)
        }

        this.view?.findViewById<TextView>(VallelixIds.showCompletedTasksOption)!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        (parentFragment as? TaskOptionsSelectionListener)?.apply {
            val option = when(v.id) {
                // These R.id values must equal the VallelixIds used to find the views. Otherwise
                // the click maps to null and only dismisses.
                R.id.hideCompletedTasksOption -> TaskOptionsSelectionListener.Option.HIDE_COMPLETED_TASKS
                R.id.showCompletedTasksOption -> TaskOptionsSelectionListener.Option.SHOW_COMPLETED_TASKS
                else -> null
            }

            if (option != null) {
                onTaskOptionSelected(option)
            }
        }

        // Dismisses on every click, even when no option is reported.
        dismiss()
    }

    interface TaskOptionsSelectionListener {
        fun onTaskOptionSelected(option: Option)

        enum class Option {
            SHOW_COMPLETED_TASKS,
            HIDE_COMPLETED_TASKS
        }
    }

    companion object {

        val TAG: String = TaskOptionsFragment::class.java.simpleName

        /**
         * Sets the flag on the new instance before anyone shows it.
         */
        fun newInstance(showPendingTasks: Boolean) = TaskOptionsFragment().apply {
            this.showPendingTasks = showPendingTasks
        }
    }
}
