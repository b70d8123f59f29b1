/*
 * Shows one task and acts on it. onViewCreated injects dependencies, gets a view model scoped to
 * this fragment, starts observing it, sets the activity's title and asks for the task. Every state
 * then arrives in onChanged, which first runs the actions the state carries and then redraws the
 * task through render. Buttons and the completed box send their actions to the view model, so the
 * screen changes only through new states.
 */
package com.vallelix.ui.fragments.tasks

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.models.TaskDetailUiModel
import com.vallelix.ui.view.FabState
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.tasks.TaskDetailState
import com.vallelix.viewmodel.tasks.TaskDetailViewModel
import dagger.android.support.AndroidSupportInjection
import java.text.DateFormat
import javax.inject.Inject
import nl.vallelix.flexjet.R

/** A task's detail, rendered from TaskDetailState; the task's eid comes in the "taskEid" argument. */
class TaskDetailFragment : Fragment(), Observer<TaskDetailState> {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var viewModel: TaskDetailViewModel

    /**
     * Throws if the argument is missing, so the fragment must be created with a "taskEid" string.
     */
    private val taskEid: String
        get() = requireArguments().getString("taskEid")!!

    /**
     * Registered as a property so that it exists before the fragment is created, as the result API
     * requires. The answer is not used here.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_task_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection must run before the factory is first read on the next line.
        AndroidSupportInjection.inject(this)
        viewModel = ViewModelProvider(this, viewModelsFactory).get(TaskDetailViewModel::class.java)
        // Tied to the view's lifecycle, so states stop arriving once the view is destroyed, and
        // render can always call requireView.
        viewModel.observeUiState(viewLifecycleOwner, this)
        ViewModelProvider(requireActivity(), viewModelsFactory).get(FragmentBridgeViewModel::class.java).updateActivityConfiguration(
            R.id.taskDetailScreen,
            ActivityConfiguration(getString(R.string.TASK_DETAIL_TITLE), 4f, FabState.NONE, true, false),
        )
        viewModel.loadData(taskEid)
        viewModel.fetchData(taskEid)
        view.findViewById<View>(R.id.reloadButton).setOnClickListener { viewModel.refreshData(taskEid) }
        view.findViewById<View>(R.id.deleteButton).setOnClickListener {
            // Throws if no network eid is stored.
            viewModel.deleteTask(sharedStorageUtils.networkEid!!, taskEid)
        }
        view.findViewById<View>(R.id.editButton).setOnClickListener {
            findNavController().navigate(TaskDetailFragmentDirections.actionToCreateTaskScreen(taskId = taskEid))
        }
    }

    override fun onChanged(uiState: TaskDetailState?) {
        uiState ?: return
        // An error is handled before any other field, even in a state that also reports the task
        // deleted.
        uiState.error.get(uiState)?.let { ErrorHandler.handleError(requireActivity(), it) }
        if (uiState.taskDeleted.get(uiState) != null) {
            // Returns after leaving the screen, so no later action or render runs for a task that
            // no longer exists.
            findNavController().popBackStack()
            return
        }
        uiState.requestStoragePermission.get(uiState)?.let {
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // The url at selectedPosition is opened. A position outside the list opens nothing.
        uiState.openImages.get(uiState)?.let { images ->
            images.imageUrls.getOrNull(images.selectedPosition)?.let { url ->
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "image/*"))
            }
        }
        uiState.snackbar.get(uiState)?.let { requireActivity().makeSnackbar(R.string.DOWNLOAD_STARTED).show() }
        uiState.task?.let(::render)
    }

    private fun render(task: TaskDetailUiModel) {
        val view = requireView()
        // Sets the text view's text and hides the view through setVisible when the value is null.
        fun text(id: Int, value: String?) = view.findViewById<TextView>(id).apply {
            text = value
            setVisible(value != null)
        }
        text(R.id.titleTextView, task.title)
        text(R.id.createdByTextView, task.createdBy)
        text(R.id.createdAtTextView, task.createdAt)
        text(R.id.recipientTextView, task.recipientLabel)
        // The count text is shown instead of the name whenever it is set.
        text(R.id.completedByTextView, task.completedByNumbers ?: task.completedByLabel)
        // Formatted with both date and time, in the device's default locale.
        text(R.id.dueDateTextView, task.dueDate?.let { DateFormat.getDateTimeInstance().format(it) })
        view.findViewById<CheckBox>(R.id.completedCheckBox).apply {
            // The listener is removed before isChecked is set, so drawing a state does not send
            // updateTaskStatus back to the view model. It is added again afterwards to catch the
            // user's taps.
            setOnCheckedChangeListener(null)
            isChecked = task.isCompleted
            isEnabled = task.canCompleteTask
            setOnCheckedChangeListener { _, checked -> viewModel.updateTaskStatus(task.eid, checked) }
        }
        view.findViewById<LinearLayout>(R.id.filesContainer).apply {
            // Cleared first because render runs for every state and would otherwise add each file
            // again.
            removeAllViews()
            task.files.forEach { file ->
                addView(TextView(context).apply {
                    text = file.name
                    // These padding values are in pixels.
                    setPadding(0, 16, 0, 16)
                    setOnClickListener { viewModel.onFileClicked(file) }
                })
            }
        }
        view.findViewById<View>(R.id.editButton).setVisible(task.canEdit)
        view.findViewById<View>(R.id.deleteButton).setVisible(task.canDelete)
    }
}
