/*
 * Types for the task detail screen that fit RxViewModel's action, result and state parameters.
 * Actions name what the view asks for, and results name what the work produced. The state holds
 * the task plus its loading flags, with every one-off event as a OneShot.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.ui.models.TaskDetailUiModel
import com.vallelix.viewmodel.rx.OneShot

/**
 * Every action carries the network eid along with the id of what it acts on.
 */
sealed class TasksDetailAction {
    data class SubscribeToDetailData(val networkEid: String, val taskEid: String) : TasksDetailAction()
    data class LoadDetailData(val networkEid: String, val taskEid: String, val isRefreshing: Boolean) : TasksDetailAction()
    data class UpdateStatus(val networkEid: String, val messageEid: String, val isCompleted: Boolean) : TasksDetailAction()
    data class DeleteTask(val networkEid: String, val taskEid: String) : TasksDetailAction()
    data class OnFileClicked(val networkEid: String, val fileEid: String, val mimeType: String, val fileName: String) : TasksDetailAction()
}

sealed class TaskDetailResult {
    data class LoadingStarted(val isRefreshing: Boolean) : TaskDetailResult()
    object LoadingCompleted : TaskDetailResult()
    object NoCachedData : TaskDetailResult()
    data class Error(val throwable: Throwable) : TaskDetailResult()
    data class LoadingSucceeded(val activeUserEid: String, val task: TaskModel, val taskManagementV2: Boolean) : TaskDetailResult()
    object UpdateStatusFailed : TaskDetailResult()
    object RequestStoragePermission : TaskDetailResult()
    object TaskDeleted : TaskDetailResult()
    data class OpenImages(val imageUrls: List<String>, val imageNames: List<String>, val selectedPosition: Int) : TaskDetailResult()
    object FileDownloadStarted : TaskDetailResult()
}

/**
 * Has no defaults, unlike TasksState, so an initial state must give every field.
 */
data class TaskDetailState(
    val task: TaskDetailUiModel?,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val error: OneShot<Throwable>,
    val updateStatusFailed: OneShot<Unit>,
    val requestStoragePermission: OneShot<Unit>,
    val taskDeleted: OneShot<Unit>,
    val openImages: OneShot<OpenImages>,
    val snackbar: OneShot<SnackbarType>,
) {
    /**
     * Has the same three fields as the result of this name, but is its own type.
     */
    data class OpenImages(val imageUrls: List<String>, val imageNames: List<String>, val selectedPosition: Int)

    enum class SnackbarType { DOWNLOAD_STARTED }
}
