/*
 * Holds the values the task screens draw. TaskUiModel is the row type of the task list, either a
 * task or the feedback link. TaskDetailUiModel holds everything the detail screen renders and
 * checks. The attachment models describe files already on a task, or files uploaded for a task
 * being composed.
 */
package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.TaskModel
import java.net.URL
import java.util.Date

sealed class TaskUiModel {
    data class TaskItemUiModel(val task: TaskModel) : TaskUiModel()
    data class TaskFeedbackUiModel(val url: URL) : TaskUiModel()
}

data class TaskFileAttachmentUiModel(val eid: String, val mimeType: String, val name: String)

data class TaskDetailUiModel(
    val eid: String,
    val title: String,
    val isCompleted: Boolean,
    val createdBy: String,
    val createdAt: String,
    val recipientUserEid: String?,
    val recipientGroupEid: String?,
    val recipientLabel: String?,
    val recipientImage: String?,
    val completedByUserEid: String?,
    val completedByLabel: String?,
    val completedByImage: String?,
    val completedByNumbers: String?,
    val canCompleteTask: Boolean,
    val files: List<TaskFileAttachmentUiModel>,
    val isSplitTask: Boolean,
    val numCompleted: Int,
    val numNotCompleted: Int,
    val dueDate: Date?,
    val canEdit: Boolean,
    val canDelete: Boolean,
)

/** An upload of the task being composed; id is the server's upload id. */
data class ComposeAttachmentUiModel(val id: String, val name: String, val mimeType: String)
