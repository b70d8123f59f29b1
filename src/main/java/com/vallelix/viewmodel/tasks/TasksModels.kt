/*
 * Types for the task list screen as TasksViewModel uses them: the actions it posts, the results
 * its reducer reads and the state it builds. The screen has two lists, the user's own tasks and
 * other tasks, each with its own loading flag, and one-off events are OneShot fields.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.viewmodel.rx.OneShot
import java.net.URL

sealed class TasksAction {
    data class SubscribeToData(val networkEid: String) : TasksAction()
    data class LoadMyTasksData(val networkEid: String, val isRefreshing: Boolean) : TasksAction()
    data class LoadOtherTasksData(val networkEid: String, val isRefreshing: Boolean) : TasksAction()
    data class UpdateStatus(val networkEid: String, val taskEid: String, val completed: Boolean) : TasksAction()
    object ShowCompletedTasks : TasksAction()
    object HideCompletedTasks : TasksAction()
}

sealed class TasksResult {
    data class LoadingSucceeded(
        val userEid: String,
        val myTasks: List<TaskModel>,
        val otherTasks: List<TaskModel>,
        val showFeedbackButton: Boolean,
        val feedbackFormUrl: URL?,
        val taskManagementV2: Boolean,
    ) : TasksResult()
    /**
     * The reducer only records this error; the list-specific Error types also clear their list's
     * loading flag.
     */
    data class Error(val throwable: Throwable) : TasksResult()
    object NewTasksAvailable : TasksResult()
    object TaskDeleted : TasksResult()
    object UpdateStatusFailed : TasksResult()

    /**
     * Loading results for one list, which TasksViewModel maps onto isMyTasksLoading.
     */
    sealed class MyTasks : TasksResult() {
        data class LoadingStarted(val isRefreshing: Boolean) : MyTasks()
        object LoadingFinished : MyTasks()
        data class Error(val throwable: Throwable) : MyTasks()
    }

    sealed class OtherTasks : TasksResult() {
        data class LoadingStarted(val isRefreshing: Boolean) : OtherTasks()
        object LoadingFinished : OtherTasks()
        data class Error(val throwable: Throwable) : OtherTasks()
    }
}

/**
 * The defaults are the state before any result: empty lists, nothing loading and no events.
 */
data class TasksState(
    val myTasks: List<TaskModel> = emptyList(),
    val otherTasks: List<TaskModel> = emptyList(),
    val showFeedbackButton: Boolean = false,
    val feedbackFormUrl: URL? = null,
    val taskManagementV2: Boolean = false,
    val isMyTasksLoading: Boolean = false,
    val isOtherTasksLoading: Boolean = false,
    val error: OneShot<Throwable> = OneShot.empty(),
    val newInformationAvailable: OneShot<Unit> = OneShot.empty(),
    val taskDeleted: OneShot<Unit> = OneShot.empty(),
    val updateStatusFailed: OneShot<Unit> = OneShot.empty(),
)
