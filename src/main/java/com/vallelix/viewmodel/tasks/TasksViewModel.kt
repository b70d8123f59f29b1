/*
 * Task list view model. Its public methods post TasksAction values for the network stored at
 * sign-in, the interactor turns them into TasksResult values, and the reducer folds each one into
 * TasksState. Loading flags go up on LoadingStarted and down on LoadingFinished or the matching
 * Error. Every event result stores a new OneShot, so the UI sees it once.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class TasksViewModel @Inject constructor(
    private val interactor: TasksInteractor,
    sharedStorageUtils: SharedStorageUtils,
    @UiScheduler uiScheduler: Scheduler,
    @SingleThreadScheduler reduceScheduler: Scheduler,
) : RxViewModel<TasksAction, TasksResult, TasksState>(interactor, uiScheduler, reduceScheduler) {

    /**
     * Read once at construction; it throws when no network eid is stored, so the view model must
     * not be created before one is.
     */
    private val networkEid: String = sharedStorageUtils.networkEid!!

    val showOnlyPendingTasks: Boolean
        get() = interactor.showOnlyPendingTasks

    override fun getDefaultState() = TasksState()

    /**
     * Runs on the reduce scheduler, once per result, and receives the state the previous result
     * produced.
     */
    override fun stateReducer(): (TasksState, TasksResult) -> TasksState = { state, result ->
        when (result) {
            is TasksResult.LoadingSucceeded -> state.copy(
                myTasks = result.myTasks,
                otherTasks = result.otherTasks,
                showFeedbackButton = result.showFeedbackButton,
                feedbackFormUrl = result.feedbackFormUrl,
                taskManagementV2 = result.taskManagementV2,
            )
            is TasksResult.Error -> state.copy(error = OneShot(result.throwable))
            // A new OneShot is made each time, so the same event twice in a row is delivered
            // twice.
            TasksResult.NewTasksAvailable -> state.copy(newInformationAvailable = OneShot(Unit))
            TasksResult.TaskDeleted -> state.copy(taskDeleted = OneShot(Unit))
            TasksResult.UpdateStatusFailed -> state.copy(updateStatusFailed = OneShot(Unit))
            is TasksResult.MyTasks.LoadingStarted -> state.copy(isMyTasksLoading = true)
            // Only the flag changes here; the tasks themselves arrive through LoadingSucceeded.
            TasksResult.MyTasks.LoadingFinished -> state.copy(isMyTasksLoading = false)
            is TasksResult.MyTasks.Error -> state.copy(isMyTasksLoading = false, error = OneShot(result.throwable))
            is TasksResult.OtherTasks.LoadingStarted -> state.copy(isOtherTasksLoading = true)
            TasksResult.OtherTasks.LoadingFinished -> state.copy(isOtherTasksLoading = false)
            is TasksResult.OtherTasks.Error -> state.copy(isOtherTasksLoading = false, error = OneShot(result.throwable))
        }
    }

    /** Subscribes to the stored tasks and the account's task events, then fetches both lists. */
    fun loadData() {
        // Posted first, so the interactor receives the subscription before either fetch.
        postAction(TasksAction.SubscribeToData(networkEid))
        fetchMyTasksData(isRefreshing = false)
        fetchOtherTasksData(isRefreshing = false)
    }

    /**
     * Defaults to a refresh; the first load passes false.
     */
    fun fetchMyTasksData(isRefreshing: Boolean = true) = postAction(TasksAction.LoadMyTasksData(networkEid, isRefreshing))

    fun fetchOtherTasksData(isRefreshing: Boolean = true) = postAction(TasksAction.LoadOtherTasksData(networkEid, isRefreshing))

    fun updateStatus(taskEid: String, completed: Boolean) = postAction(TasksAction.UpdateStatus(networkEid, taskEid, completed))

    fun showCompletedTasks() = postAction(TasksAction.ShowCompletedTasks)

    fun hideCompletedTasks() = postAction(TasksAction.HideCompletedTasks)
}
