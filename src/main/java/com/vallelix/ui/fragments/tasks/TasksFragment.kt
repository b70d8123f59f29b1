/*
 * Shows the tasks screen as a two-page tab pager (my tasks and other tasks), logs an analytics
 * event each time a tab is selected, and renders TasksState from a view model scoped to the
 * activity. A floating button opens a create-options sheet, and the chosen type comes back through
 * onTaskCreateOptionSelected, which navigates to the create screen. onViewCreated sets things up
 * in a fixed order: injection first, then pager and analytics, then the view model, then
 * observation and the first load, because each step uses fields the previous ones fill.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.fragments.ViewPagerAdapter
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.tasks.TasksState
import com.vallelix.viewmodel.tasks.TasksViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_tasks.*
import nl.vallelix.flexjet.R

class TasksFragment : Fragment(), UiStateRender<TasksState>, Observer<TasksState>, ViewPagerAdapter.ViewPagerDelegate, TaskCreateOptionsFragment.TaskCreateOptionsSelectionListener {

    companion object {
        @JvmField
        val FULL_TAG: String = TasksFragment::class.java.name
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    /**
     * Stays null unless the host activity implements BridgeViewModel, so every use goes through a
     * safe call.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    /**
     * Assigned in initViewModel; onChanged and the snackbar action use it, so it must be set
     * before observeUiState is called.
     */
    lateinit var viewModel: TasksViewModel

    /**
     * Kept so a later task-creation choice can dismiss it; each new-information state replaces it
     * with a new indefinite snackbar.
     */
    private var snackbar: Snackbar? = null

    /**
     * Two pages: createFragment and getName treat position 0 as my tasks and every other position
     * as other tasks.
     */
    private val pageCount: Int = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection has to run before sendAnalyticsEventForTabTracking, which uses
        // analyticsWrapper, and before initViewModel, which uses viewModelsFactory.
        AndroidSupportInjection.inject(this)
        NetworkColorUtils.updateTabLayoutColors(tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        val adapter = ViewPagerAdapter(childFragmentManager, this)
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        // The page-change listener is added only afterwards, so the first page's event is logged
        // here once by hand.
        sendAnalyticsEventForTabTracking(0)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                sendAnalyticsEventForTabTracking(position)
            }
        })
        initViewModel()
        // Bound to the view lifecycle, so onChanged stops receiving states once the view is
        // destroyed.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.loadData()
        // Does nothing when the activity is not a BridgeViewModel, because the bridge view model
        // is then null.
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.tasksScreen, getActivityConfiguration())
        createTaskFab.setState(FabState.SINGLE(FabAction.ADD))
        createTaskFab.setSelectionListener {
            // The selected option is delivered back to onTaskCreateOptionSelected.
            TaskCreateOptionsFragment.newInstance().show(childFragmentManager, TaskOptionsFragment.TAG)
        }
    }

    override fun onChanged(uiState: TasksState?) {
        uiState?.let {
            // Each one-off field is read through get(it); a null result skips that branch.
            it.error.get(it)?.let { error ->
                ErrorHandler.handleError(requireActivity(), error)
            }
            it.newInformationAvailable.get(it)?.let {
                // LENGTH_INDEFINITE keeps the prompt up until its action is tapped or it is
                // dismissed; the action refetches both lists.
                snackbar = requireActivity().makeSnackbar(R.string.TASKS_REFRESH_CTA, length = Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(R.string.ACTION_VIEW) {
                        with(viewModel) {
                            fetchMyTasksData()
                            fetchOtherTasksData()
                        }
                    }
                }
                snackbar?.show()
            }
            // A deletion refreshes both lists, since the deleted task could have been in either.
            it.taskDeleted.get(it)?.let {
                with(viewModel) {
                    fetchMyTasksData()
                    fetchOtherTasksData()
                }
            }
            // Re-applied on every state, so the button follows the current taskManagementV2 value.
            createTaskFab.setVisible(it.taskManagementV2)
        }
    }

    override fun getCount(): Int = pageCount

    override fun createFragment(position: Int): Fragment {
        // Position 0 returns myTasksInstance and any other position returns othersInstance.
        return if (position == 0) { TasksListFragment.myTasksInstance } else { TasksListFragment.othersInstance }
    }

    override fun getName(position: Int): String {
        return if (position == 0) {
            requireContext().getString(R.string.TASK_LIST_TAB_TITLE_MY_TASKS)
        } else {
            requireContext().getString(R.string.TASK_LIST_TAB_TITLE_OTHER_TASKS)
        }
    }

    override fun onTaskCreateOptionSelected(taskType: TaskType) {
        // Closes any refresh prompt before leaving the screen; if none was ever shown, snackbar is
        // null and nothing happens.
        snackbar?.dismiss()
        findNavController().navigate(TasksFragmentDirections.actionToCreateTaskScreen(taskType = taskType))
    }

    private fun initViewModel() {
        val activity = requireActivity()
        // Activity scope gives every fragment of this activity the same view model instances for
        // the same factory.
        val vmProvider = ViewModelProvider(requireActivity(), viewModelsFactory)
        // This runs only when the activity implements BridgeViewModel. Otherwise
        // fragmentBridgeViewModel stays null and the updateActivityConfiguration call in
        // onViewCreated does nothing.
        if (activity is BridgeViewModel) {
            fragmentBridgeViewModel = vmProvider.get(FragmentBridgeViewModel::class.java)
        }
        viewModel = vmProvider.get(TasksViewModel::class.java)
    }

    private fun getActivityConfiguration(): ActivityConfiguration {
        return ActivityConfiguration(
            getString(R.string.TASKS_TITLE),
            4f,
            FabState.NONE,
            false,
            false
        )
    }

    /**
     * Sends analytics event when user views one of the tab item in [TasksFragment]
     *
     * @param position - position of tab item
    */
    private fun sendAnalyticsEventForTabTracking(position: Int) {
        // Position 0 logs the my-tasks event and any other position logs the other-tasks event.
        val event = if (position == 0) { Event.SimpleEvent("[TM] My tasks") } else { Event.SimpleEvent("[TM] Other tasks") }
        analyticsWrapper.logEvent(event)
    }
}
