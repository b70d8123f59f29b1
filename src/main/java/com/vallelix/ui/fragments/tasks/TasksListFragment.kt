/*
 * Lists tasks in one of two tabs. Both tabs take the same TasksViewModel from the activity, and
 * isMyTasks picks which list of the shared state a tab shows. Each state becomes rows: a feedback
 * row first when there is one, then one row per task. Row taps open the detail screen; check box
 * taps and the options dialog go to the view model; the reload button fetches only this tab's
 * list.
 */
package com.vallelix.ui.fragments.tasks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflate
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.util.argument
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.tasks.TasksState
import com.vallelix.viewmodel.tasks.TasksViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.flexjet.R

/** One tab of the Tasks screen: my tasks, or the tasks I gave others. */
class TasksListFragment : Fragment(), TaskOptionsFragment.TaskOptionsSelectionListener {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: TasksViewModel

    /**
     * Set by the companion's factories before the fragment is shown.
     */
    private var isMyTasks: Boolean by argument()

    /**
     * Holds the rows last rendered, and render diffs the new rows against its items.
     */
    private val adapter = DelegatableAdapter()

    /**
     * The last updateStatusFailed value seen. It is compared by identity, so only a new failure
     * object causes a full rebind, not an equal one.
     */
    private var statusFailure: OneShot<Unit>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tasks_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)
        viewModel = ViewModelProvider(requireActivity(), viewModelsFactory).get(TasksViewModel::class.java)
        adapter.addDelegate(TasksFeedbackDelegate { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))) })
        adapter.addDelegate(TaskItemDelegate(
            onClick = { findNavController().navigate(TasksFragmentDirections.actionToTaskDetailScreen(it.eid)) },
            onStatusChange = { task, completed -> viewModel.updateStatus(task.eid, completed) },
        ))
        view.findViewById<RecyclerView>(R.id.tasksRecyclerView).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.reloadButton).setOnClickListener {
            if (isMyTasks) viewModel.fetchMyTasksData() else viewModel.fetchOtherTasksData()
        }
        view.findViewById<View>(R.id.optionsButton).setOnClickListener {
            // The dialog gets the current showOnlyPendingTasks value and is shown in this
            // fragment's child manager.
            TaskOptionsFragment.newInstance(viewModel.showOnlyPendingTasks).show(childFragmentManager, TaskOptionsFragment.TAG)
        }
        // Observed with the view's lifecycle, after the adapter is attached, so render always has
        // a list to fill.
        viewModel.observeUiState(viewLifecycleOwner) { state -> render(state) }
    }

    override fun onTaskOptionSelected(option: TaskOptionsFragment.TaskOptionsSelectionListener.Option) {
        when (option) {
            TaskOptionsFragment.TaskOptionsSelectionListener.Option.SHOW_COMPLETED_TASKS -> viewModel.showCompletedTasks()
            TaskOptionsFragment.TaskOptionsSelectionListener.Option.HIDE_COMPLETED_TASKS -> viewModel.hideCompletedTasks()
        }
    }

    private fun render(state: TasksState) {
        // The feedback row appears only when showFeedbackButton is true and the url is not null.
        val feedback = state.feedbackFormUrl?.takeIf { state.showFeedbackButton }?.let { listOf(TaskUiModel.TaskFeedbackUiModel(it)) }
        val tasks = if (isMyTasks) state.myTasks else state.otherTasks
        // Example: a url with the button shown, plus three tasks, gives four rows, with the
        // feedback row at position 0.
        val items = feedback.orEmpty() + tasks.map { TaskUiModel.TaskItemUiModel(it) }
        adapter.setItemsWithDiffs(items, CommonDiffUtilCallback(adapter.items, items))
        // A failed status change rebinds the rows, so each check box shows its task's status again.
        if (state.updateStatusFailed !== statusFailure) adapter.notifyDataSetChanged()
        // Example: states carrying null, then failure A, then A again, then B rebind all rows only
        // at the second and fourth render.
        statusFailure = state.updateStatusFailed
    }

    private class TaskItemDelegate(
        private val onClick: (TaskModel) -> Unit,
        private val onStatusChange: (TaskModel, Boolean) -> Unit,
    ) : AdapterDelegate<TaskUiModel.TaskItemUiModel, TaskItemDelegate.ViewHolder> {

        /**
         * The class's hash code serves as the view type, so every instance of this delegate has
         * the same one.
         */
        override fun getViewType() = TaskItemDelegate::class.java.hashCode()

        override fun isForViewType(item: Any, position: Int) = item is TaskUiModel.TaskItemUiModel

        override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(parent.inflate(R.layout.item_task))

        override fun onBindViewHolder(item: TaskUiModel.TaskItemUiModel, holder: ViewHolder) {
            holder.titleTextView.text = item.task.title
            // Cleared before isChecked is set, so binding a recycled row does not report a status
            // change for the task it now shows.
            holder.completedCheckBox.setOnCheckedChangeListener(null)
            holder.completedCheckBox.isChecked = item.task.isCompleted
            holder.completedCheckBox.setOnCheckedChangeListener { _, checked -> onStatusChange(item.task, checked) }
            holder.itemView.setOnClickListener { onClick(item.task) }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val completedCheckBox: CheckBox = itemView.findViewById(R.id.taskCompletedCheckBox)
            val titleTextView: TextView = itemView.findViewById(R.id.taskTitleTextView)
        }
    }

    companion object {
        /**
         * Each read creates a new fragment.
         */
        val myTasksInstance: TasksListFragment
            get() = TasksListFragment().apply { isMyTasks = true }

        val othersInstance: TasksListFragment
            get() = TasksListFragment().apply { isMyTasks = false }
    }
}
