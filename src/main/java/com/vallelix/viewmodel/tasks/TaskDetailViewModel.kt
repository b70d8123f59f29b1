/*
 * Converts user actions on a task detail screen into TasksDetailAction values posted to the
 * RxViewModel base, and folds the TaskDetailResult values that come back into an immutable
 * TaskDetailState through stateReducer. Each public method tags its action with the network eid
 * read at construction. A loaded TaskModel is mapped to a TaskDetailUiModel whose labels and flags
 * are computed against the active user. Events such as errors, navigation and snackbars are held
 * as OneShot values, while loading progress is held as plain booleans.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.module.data.model.domain.FileAttachmentModel
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.ui.models.TaskDetailUiModel
import com.vallelix.ui.models.TaskFileAttachmentUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel

import io.reactivex.rxjava3.core.Scheduler

@Suppress("LongParameterList")
class TaskDetailViewModel(
    interactor: TaskDetailInteractor,
    sharedStorageUtils: SharedStorageUtils,
    private val stringProvider: StringProvider,
    @UiScheduler uiScheduler: Scheduler,
    @SingleThreadScheduler reduceScheduler: Scheduler,
    private val dateUtil: DateUtil
) : RxViewModel<TasksDetailAction, TaskDetailResult, TaskDetailState>(
    interactor, uiScheduler, reduceScheduler
) {

    /**
     * Read once at construction with !!, so creating the view model throws NullPointerException
     * when no network eid is stored. Later changes to storage are not seen.
     */
    private var networkEid: String = sharedStorageUtils.networkEid!!

    /**
     * Starts with no task, neither loading nor refreshing, and every event empty. The arguments
     * are positional, so their order must match TaskDetailState's constructor.
     */
    override fun getDefaultState() = TaskDetailState(
        null,
        false,
        false,
        OneShot.empty(),
        OneShot.empty(),
        OneShot.empty(),
        OneShot.empty(),
        OneShot.empty(),
        OneShot.empty()
    )

    /**
     * The when is the lambda's value, so it must cover every TaskDetailResult case. Any new result
     * type needs a branch here.
     */
    override fun stateReducer(): (TaskDetailState, TaskDetailResult) -> TaskDetailState = { state, result ->
        when (result) {
            is TaskDetailResult.LoadingStarted -> {
                // A refresh sets only isRefreshing and a first load sets only isLoading, which
                // keeps the two indicators separate. LoadingCompleted and Error both clear both
                // flags.
                if (result.isRefreshing) state.copy(isRefreshing = true) else state.copy(isLoading = true)
            }
            TaskDetailResult.LoadingCompleted -> state.copy(isLoading = false, isRefreshing = false)
            // Only the task is cleared. The loading flags and pending events keep their values.
            TaskDetailResult.NoCachedData -> state.copy(task = null)
            is TaskDetailResult.Error -> state.copy(isLoading = false, isRefreshing = false, error = OneShot(result.throwable))
            is TaskDetailResult.LoadingSucceeded -> state.copy(task = result.task.toUiModel(result.activeUserEid, result.taskManagementV2))
            TaskDetailResult.UpdateStatusFailed -> state.copy(updateStatusFailed = OneShot(Unit))
            TaskDetailResult.RequestStoragePermission -> state.copy(requestStoragePermission = OneShot(Unit))
            TaskDetailResult.TaskDeleted -> state.copy(taskDeleted = OneShot(Unit))
            is TaskDetailResult.OpenImages -> state.copy(openImages = OneShot(result.let {
                TaskDetailState.OpenImages(
                    it.imageUrls,
                    it.imageNames,
                    it.selectedPosition
                )
            }))
            TaskDetailResult.FileDownloadStarted -> state.copy(snackbar = OneShot(TaskDetailState.SnackbarType.DOWNLOAD_STARTED))
        }
    }

    /**
     * Posts a subscribe action, whereas fetchData and refreshData post one-off loads that differ
     * only in isRefreshing.
     */
    fun loadData(taskEid: String) = postAction(
        TasksDetailAction.SubscribeToDetailData(
            networkEid, taskEid
        )
    )

    fun fetchData(taskEid: String) = postAction(
        TasksDetailAction.LoadDetailData(
            networkEid, taskEid, isRefreshing = false
        )
    )

    fun refreshData(taskEid: String) = postAction(
        TasksDetailAction.LoadDetailData(
            networkEid, taskEid, isRefreshing = true
        )
    )

    /**
     * The networkEid parameter shadows the stored field, so the caller's value is sent, not the
     * one read from storage.
     */
    fun deleteTask(networkEid: String, taskEid: String) = postAction(
        TasksDetailAction.DeleteTask(
            networkEid, taskEid
        )
    )

    fun updateTaskStatus(taskEid: String, newStatus: Boolean) = postAction(
        TasksDetailAction.UpdateStatus(networkEid, taskEid, newStatus)
    )

    /**
     * Sends the attachment's eid, MIME type and name with the stored network eid.
     */
    fun onFileClicked(file: TaskFileAttachmentUiModel) = postAction(
        TasksDetailAction.OnFileClicked(
            networkEid = networkEid,
            fileEid = file.eid,
            mimeType = file.mimeType,
            fileName = file.name
        )
    )

    @SuppressWarnings("LongMethod")
    private fun TaskModel.toUiModel(activeUserEid: String, taskManagementV2: Boolean): TaskDetailUiModel {
        // Any matching recipient counts. The task is received even when the user is not the first
        // recipient.
        val isReceivedTask = recipients.any { it.eid == activeUserEid }
        val canCompleteTask = permissions.contains("change_task_status")
        val isCreatedTask = authorEid == activeUserEid
        val isCompletedByMe = completedBy?.eid == activeUserEid
        val isSharedTask = taskType == HasTaskModel.Type.SHARED
        // A split task is flagged only for its author. A recipient of a split task gets false
        // here.
        val isSplitTask = isCreatedTask && taskType == HasTaskModel.Type.SPLIT
        // Only the first recipient is shown. With an empty list the recipient eids, label and
        // image are all null.
        val recipientModel = recipients.firstOrNull()
        val createdBy = if (isCreatedTask) stringProvider.createdByMeLabel
        else stringProvider.getCreatedByLabel(authorName)
        // Individual or unknown tasks say "you" when received. Shared tasks show the raw name.
        // Split tasks show a group label to their author, "you" to a recipient, and the raw name
        // to anyone else.
        val recipientName = recipientModel?.name?.let {
            when (taskType) {
                HasTaskModel.Type.UNKNOWN, HasTaskModel.Type.INDIVIDUAL ->
                    if (isReceivedTask) stringProvider.getTaskUserYouLabel(
                        it
                    ) else it
                HasTaskModel.Type.SHARED -> it
                HasTaskModel.Type.SPLIT ->
                    if (isCreatedTask) stringProvider.getTaskRecipientGroupLabel(
                        it
                    ) else if (isReceivedTask) stringProvider.getTaskUserYouLabel(
                        it
                    ) else it
            }
        }

        // Only the author of a split task gets a completed count label. For example, 2 of 5
        // assignees passes (2, 5).
        val completedByNumbers = if (isSplitTask) stringProvider.getTaskCompletedByMultipleLabel(
            numCompleted,
            numAssignees
        ) else null
        // The "you" form is used when the completer is the active user. The result is surfaced
        // only for shared tasks.
        val completedByName = completedBy?.name?.fullName?.let { fullName ->
            if (isCompletedByMe) stringProvider.getTaskUserYouLabel(
                fullName
            ) else fullName
        }

        // Only file attachments are kept. Other attachment types are dropped from the list.
        val taskFileAttachmentUiModels = attachments.filterIsInstance<FileAttachmentModel>().map {
            TaskFileAttachmentUiModel(
                eid = it.eid, mimeType = it.mimeType, name = it.name
            )
        }

        // permissions is a comma-separated string. Splitting it matches whole entries, so "edit"
        // cannot match inside a longer name. canCompleteTask instead checks for a substring of the
        // raw string. numNotCompleted is derived: 5 assignees with 2 completed gives 3.
        return TaskDetailUiModel(
            eid = eid,
            title = title,
            isCompleted = isCompleted,
            createdBy = createdBy,
            createdAt = dateUtil.timeSince(createdDate.time),
            recipientUserEid = if (recipientModel?.type == RecipientModel.Type.USER) recipientModel.eid else null,
            recipientGroupEid = if (recipientModel?.type == RecipientModel.Type.GROUP) recipientModel.eid else null,
            recipientLabel = recipientName,
            recipientImage = recipientModel?.thumbnailUrl,
            completedByUserEid = if (isSharedTask) completedBy?.eid else null,
            completedByLabel = if (isSharedTask) completedByName else null,
            completedByImage = if (isSharedTask) completedBy?.avatarUrl else null,
            completedByNumbers = completedByNumbers,
            canCompleteTask = canCompleteTask,
            files = taskFileAttachmentUiModels,
            isSplitTask = isSplitTask,
            numCompleted = numCompleted,
            numNotCompleted = numAssignees - numCompleted,
            dueDate = dueDate,
            canEdit = taskManagementV2 && (permissions.split(",").contains("edit")),
            canDelete = taskManagementV2 && (permissions.split(",").contains("delete"))
        )
    }
}
