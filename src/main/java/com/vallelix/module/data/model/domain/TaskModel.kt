/*
 * Plain data for tasks and what hangs off them: recipients, the completing user and file
 * attachments. All of it is immutable; the repository changes a task by copying it.
 */
package com.vallelix.module.data.model.domain

import java.util.Date

data class TaskModel(
    val eid: String,
    val title: String,
    val authorEid: String,
    val authorName: String,
    val recipients: List<RecipientModel>,
    val taskType: HasTaskModel.Type,
    val isCompleted: Boolean,
    val completedBy: UserModel?,
    val numCompleted: Int,
    val numAssignees: Int,
    /** Comma-separated, for example "change_task_status,edit,delete". */
    val permissions: String,
    val attachments: List<FileAttachmentModel>,
    val createdDate: Date,
    val dueDate: Date?,
)

interface HasTaskModel {
    enum class Type { UNKNOWN, INDIVIDUAL, SHARED, SPLIT }
}

data class RecipientModel(
    val eid: String,
    val name: String,
    val type: Type,
    val thumbnailUrl: String? = null,
    val groupType: GroupType? = null,
) {
    enum class Type { USER, GROUP, NETWORK }
}

enum class GroupType { BUSINESS_UNIT, LOCAL_DEPARTMENT, DEPARTMENT }

interface FileAttachmentModel {
    val eid: String
    val name: String
    val mimeType: String
}

/**
 * The one concrete attachment, adding a download url that may be null.
 */
data class FileModel(
    override val eid: String,
    override val name: String,
    override val mimeType: String,
    val fileUrl: String?,
) : FileAttachmentModel

data class UserModel(val eid: String, val name: NameModel, val avatarUrl: String? = null)

data class NameModel(val firstName: String, val familyName: String) {
    /**
     * Joined with one space, for example first "A" and family "B" give "A B"; an empty part leaves
     * a leading or trailing space.
     */
    val fullName: String
        get() = "$firstName $familyName"
}
