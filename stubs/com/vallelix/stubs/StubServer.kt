// Stand-in for the Vallelix server, which cannot be had here: a small working replacement that keeps
// one network's users, groups, tasks and uploads in memory and emits task events on each account's
// channel. The app's calls act as the signed-in user; the *As calls let another user act.
package com.vallelix.stubs

import com.vallelix.module.data.api.VallelixApi
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.NameModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.repository.featuretoggle.CombinedToggles
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class StubServer : VallelixApi {
    val networkEid = "network-1"
    var signedInUserEid = "user-1"
    @Volatile var featureToggles = CombinedToggles(taskManagementFeedback = false, taskManagementV2 = true)
    var feedbackFormAddress = "https://forms.vallelix.nl/r"

    val users = listOf(
        UserModel("user-1", NameModel("Anna", "de Vries")),
        UserModel("user-2", NameModel("Bram", "Jansen")),
        UserModel("user-3", NameModel("Carla", "Smit")),
    )
    private val network = RecipientModel(networkEid, "Whole network", RecipientModel.Type.NETWORK)
    private val groups = mapOf(
        RecipientModel("group-1", "Kitchen", RecipientModel.Type.GROUP, groupType = GroupType.DEPARTMENT) to listOf("user-1", "user-2"),
        RecipientModel("group-2", "Front desk", RecipientModel.Type.GROUP, groupType = GroupType.LOCAL_DEPARTMENT) to listOf("user-2", "user-3"),
    )
    private val tasks = LinkedHashMap<String, StoredTask>()
    private val uploads = HashMap<Long, FileModel>()
    private val channels = ConcurrentHashMap<String, PublishSubject<TaskPayload>>()
    private var lastId = 0L

    private class StoredTask(
        val eid: String,
        var title: String,
        val author: UserModel,
        val recipient: RecipientModel,
        val type: HasTaskModel.Type,
        val assignees: List<String>,
        var dueDate: Date?,
        var attachments: List<FileModel>,
        val createdDate: Date = Date(),
        val completers: MutableList<String> = mutableListOf(),
    )

    fun accountIdOf(userEid: String) = "account-$userEid"

    fun user(userEid: String) = users.first { it.eid == userEid }

    @Synchronized
    fun createTaskAs(
        authorEid: String,
        recipientEid: String,
        title: String,
        type: HasTaskModel.Type,
        attachmentIds: List<String> = emptyList(),
        dueDate: Date? = null,
    ): TaskModel {
        val recipient = users.firstOrNull { it.eid == recipientEid }
            ?.let { RecipientModel(it.eid, it.name.fullName, RecipientModel.Type.USER, it.avatarUrl) }
            ?: groups.keys.firstOrNull { it.eid == recipientEid }
            ?: network.takeIf { it.eid == recipientEid }
            ?: throw IllegalArgumentException("Unknown recipient $recipientEid")
        val assignees = when (recipient.type) {
            RecipientModel.Type.USER -> listOf(recipient.eid)
            RecipientModel.Type.GROUP -> groups.getValue(recipient)
            RecipientModel.Type.NETWORK -> users.map { it.eid }
        }
        val task = StoredTask("task-${++lastId}", title, user(authorEid), recipient, type, assignees, dueDate, attachmentIds.map(::upload))
        tasks[task.eid] = task
        emit(task.assignees - authorEid, TaskPayload(TaskPayload.Event.CREATED, task.eid))
        return task.viewedBy(authorEid)
    }

    @Synchronized
    fun editTaskAs(userEid: String, taskEid: String, title: String, dueDate: Date?, attachmentIds: List<String>): TaskModel {
        val task = task(taskEid).also { check(it.author.eid == userEid) { "Only the author can edit a task" } }
        val attachments = attachmentIds.map { id -> task.attachments.firstOrNull { it.eid == id } ?: upload(id) }
        task.title = title
        task.dueDate = dueDate
        task.attachments = attachments
        return task.viewedBy(userEid)
    }

    /** A split task is done by each assignee on their own; any other task by one of them for all. */
    @Synchronized
    fun setStatusAs(userEid: String, taskEid: String, completed: Boolean): TaskModel {
        val task = task(taskEid).also { check(userEid in it.assignees) { "Only an assignee can change a task's status" } }
        if (task.type != HasTaskModel.Type.SPLIT) task.completers.clear()
        task.completers.remove(userEid)
        if (completed) task.completers += userEid
        val event = if (completed) TaskPayload.Event.COMPLETED else TaskPayload.Event.ONGOING
        emit(task.participants() - userEid, TaskPayload(event, taskEid, user(userEid).takeIf { completed }))
        return task.viewedBy(userEid)
    }

    @Synchronized
    fun deleteTaskAs(userEid: String, taskEid: String) {
        val task = task(taskEid).also { check(it.author.eid == userEid) { "Only the author can delete a task" } }
        tasks.remove(taskEid)
        emit(task.participants() - userEid, TaskPayload(TaskPayload.Event.DELETED, taskEid))
    }

    override fun getMyTasks(networkEid: String): Single<List<TaskModel>> = call {
        tasks.values.filter { signedInUserEid in it.assignees }.map { it.viewedBy(signedInUserEid) }
    }

    override fun getOtherTasks(networkEid: String): Single<List<TaskModel>> = call {
        tasks.values.filter { it.author.eid == signedInUserEid && signedInUserEid !in it.assignees }.map { it.viewedBy(signedInUserEid) }
    }

    override fun getTask(networkEid: String, taskEid: String): Single<TaskModel> = call { task(taskEid).viewedBy(signedInUserEid) }

    override fun createTask(
        networkEid: String,
        recipientEid: String,
        recipientType: RecipientModel.Type,
        title: String,
        type: HasTaskModel.Type,
        attachmentIds: List<String>,
        dueDate: Date?,
    ): Single<TaskModel> = call { createTaskAs(signedInUserEid, recipientEid, title, type, attachmentIds, dueDate) }

    override fun editTask(networkEid: String, taskEid: String, title: String, dueDate: Date?, attachmentIds: List<String>) =
        call { editTaskAs(signedInUserEid, taskEid, title, dueDate, attachmentIds) }

    override fun updateTaskStatus(networkEid: String, taskEid: String, completed: Boolean) =
        call { setStatusAs(signedInUserEid, taskEid, completed) }

    override fun deleteTask(networkEid: String, taskEid: String): Completable =
        Completable.fromAction { deleteTaskAs(signedInUserEid, taskEid) }

    override fun uploadFile(networkEid: String, uri: String, name: String, mimeType: String) = call {
        FileModel((++lastId).toString(), name, mimeType, uri).also { uploads[lastId] = it }
    }

    override fun deleteUpload(networkEid: String, uploadId: Long): Completable =
        Completable.fromAction { synchronized(this) { uploads.remove(uploadId) } }

    override fun getUsers(networkEid: String) = call { users }

    override fun getRecipients(networkEid: String) = call { listOf(network) + groups.keys }

    override fun getFeatureToggles() = call { featureToggles }

    override fun getFeedbackFormAddress() = call { feedbackFormAddress }

    override fun openTaskChannel(accountId: String): Completable = Completable.fromAction { channel(accountId) }

    override fun observeTaskChannel(accountId: String): Observable<TaskPayload> = channel(accountId).hide()

    private fun <T : Any> call(block: () -> T): Single<T> = Single.fromCallable { synchronized(this) { block() } }

    private fun task(taskEid: String) = tasks[taskEid] ?: throw NoSuchElementException("No task $taskEid")

    private fun upload(id: String) = uploads[id.toLong()] ?: throw NoSuchElementException("No upload $id")

    private fun channel(accountId: String) = channels.getOrPut(accountId) { PublishSubject.create() }

    private fun emit(userEids: Collection<String>, payload: TaskPayload) =
        userEids.distinct().forEach { channel(accountIdOf(it)).onNext(payload) }

    private fun StoredTask.participants() = assignees + author.eid

    private fun StoredTask.viewedBy(viewerEid: String): TaskModel {
        val isAuthor = author.eid == viewerEid
        val isCompleted = when {
            type != HasTaskModel.Type.SPLIT -> completers.isNotEmpty()
            viewerEid in assignees -> viewerEid in completers
            else -> completers.size == assignees.size
        }
        val permissions = listOfNotNull(
            "change_task_status".takeIf { viewerEid in assignees },
            "edit".takeIf { isAuthor },
            "delete".takeIf { isAuthor },
        )
        return TaskModel(
            eid = eid,
            title = title,
            authorEid = author.eid,
            authorName = author.name.fullName,
            recipients = listOf(recipient),
            taskType = type,
            isCompleted = isCompleted,
            completedBy = completers.lastOrNull()?.let(::user),
            numCompleted = completers.size,
            numAssignees = assignees.size,
            permissions = permissions.joinToString(","),
            attachments = attachments,
            createdDate = createdDate,
            dueDate = dueDate,
        )
    }
}
