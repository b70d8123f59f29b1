/*
 * Backs the create and edit task screen. Each server call goes through execute, which marks the
 * state IN_PROGRESS, runs the call on the io scheduler and reduces its result into CreateTaskState
 * on the UI scheduler. Attachment uploads instead go through a queue that subscribeForUploads
 * drains one at a time, appending each uploaded file to the state. All state changes pass through
 * update, which reads and writes the single LiveData value, so they must run on the main thread.
 */
package com.vallelix.viewmodel.tasks

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.controller.adapter.delegates.ComposeAttachmentDelegate
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.module.data.api.VallelixApi
import com.vallelix.module.data.model.domain.FileAttachmentModel
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.repository.UserRepository
import com.vallelix.ui.models.ComposeAttachmentUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.rx.OneShot
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Date
import javax.inject.Inject
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * Immutable screen state: every change is a copy, and the getters below are computed from
 * attachments on each read.
 */
data class CreateTaskState(
    val status: Status = Status.CAN_CREATE,
    val userModel: AssignedUser? = null,
    val attachments: List<ComposeAttachmentUiModel> = emptyList(),
    val editTaskTitle: OneShot<String> = OneShot.empty(),
    val editTaskDeadLine: OneShot<Date> = OneShot.empty(),
    val maxAttachmentCount: Int = MAX_ATTACHMENT_COUNT,
) {
    val attachmentIds: List<String>
        get() = attachments.map { it.id }
    val imagesAndVideos: List<ComposeAttachmentUiModel>
        get() = attachments.filter { ComposeAttachmentDelegate.isImageOrVideo(it.mimeType) }
    /**
     * Everything that is not an image or video, in the original order; for example, three
     * attachments with one image leave two files.
     */
    val files: List<ComposeAttachmentUiModel>
        get() = attachments - imagesAndVideos.toSet()
    val attachmentCount: Int
        get() = attachments.size

    /** IN_PROGRESS while a call to the server runs. */
    enum class Status { CAN_CREATE, IN_PROGRESS, TASK_END_OPERATION_COMPLETED, ERROR_FETCHING_TASK }

    /**
     * assignToText is the signed-in user's own label from loadData, the full name from
     * fetchSelectedUser, or the recipient's name in edit mode.
     */
    data class AssignedUser(val eid: String, val avatarUrl: String?, val assignToText: String)

    companion object {
        const val MAX_ATTACHMENT_COUNT = 10
    }
}

class CreateTaskViewModel @Inject constructor(
    private val api: VallelixApi,
    private val userRepository: UserRepository,
    private val stringProvider: StringProvider,
    private val contentResolver: ContentResolver,
    @IoScheduler private val ioScheduler: Scheduler,
    @UiScheduler private val uiScheduler: Scheduler,
) : ViewModel() {
    private val state = MutableLiveData(CreateTaskState())
    /**
     * Each element is a pending upload that has not been subscribed yet.
     */
    private val uploads = PublishSubject.create<Single<ComposeAttachmentUiModel>>()
    private val disposables = CompositeDisposable()

    fun observeUiState(owner: LifecycleOwner, observer: Observer<CreateTaskState>) = state.observe(owner, observer)

    /** A personal task is assigned to the signed-in user until another user is picked. */
    fun loadData() = execute(userRepository.observeActiveUser().filterSome().firstOrError()) { state, user ->
        state.copy(userModel = user.toAssignedUser(stringProvider.getTaskUserYouLabel(user.name.fullName)))
    }

    /**
     * When no user in the list has that eid, the call fails and the status returns to CAN_CREATE
     * with the assignee unchanged.
     */
    fun fetchSelectedUser(networkEid: String, userEid: String) =
        execute(api.getUsers(networkEid).map { users -> users.first { it.eid == userEid } }) { state, user ->
            state.copy(userModel = user.toAssignedUser(user.name.fullName))
        }

    private var taskFetched = false

    /**
     * Edit mode: the task's recipient stays fixed; its title, deadline and attachments are shown.
     * They are fetched once, so a view made again keeps what the user changed.
     */
    fun fetchTaskDetails(networkEid: String, taskEid: String) {
        // The flag is set before the call, so a failed fetch is not tried again on a later call.
        if (taskFetched) return
        taskFetched = true
        // A failed fetch leaves ERROR_FETCHING_TASK instead of CAN_CREATE.
        execute(api.getTask(networkEid, taskEid), CreateTaskState.Status.ERROR_FETCHING_TASK) { state, task ->
            val recipient = task.recipients.first()
            state.copy(
                userModel = CreateTaskState.AssignedUser(recipient.eid, recipient.thumbnailUrl, recipient.name),
                attachments = task.attachments.map { it.toUiModel() },
                editTaskTitle = OneShot(task.title),
                editTaskDeadLine = task.dueDate?.let { OneShot(it) } ?: OneShot.empty(),
            )
        }
    }

    /**
     * A null deadline is sent as null, while a set one is read in the device's time zone; on
     * success the status becomes TASK_END_OPERATION_COMPLETED, and on failure CAN_CREATE.
     */
    @Suppress("LongParameterList")
    fun createTask(
        networkEid: String,
        recipientEid: String,
        recipientType: RecipientModel.Type,
        title: String,
        type: HasTaskModel.Type,
        attachmentIds: List<String>,
        deadline: LocalDateTime?,
    ) = execute(api.createTask(networkEid, recipientEid, recipientType, title, type, attachmentIds, deadline?.toDate())) { state, _ ->
        state.copy(status = CreateTaskState.Status.TASK_END_OPERATION_COMPLETED)
    }

    fun editTask(networkEid: String, taskEid: String, deadline: LocalDateTime?, title: String, attachmentIds: List<String>) =
        execute(api.editTask(networkEid, taskEid, title, deadline?.toDate(), attachmentIds)) { state, _ ->
            state.copy(status = CreateTaskState.Status.TASK_END_OPERATION_COMPLETED)
        }

    private var uploadsSubscribed = false

    /** Uploads run one after another, in the order they were picked; a view made again subscribes no second time. */
    fun subscribeForUploads() {
        // The queue needs exactly one consumer, because each upload is a deferred Single and a
        // second subscriber would start it again.
        if (uploadsSubscribed) return
        uploadsSubscribed = true
        // A failed upload becomes an empty list, so it adds nothing and the queue keeps going;
        // each finished upload sets CAN_CREATE even while later ones are still queued.
        disposables.add(uploads.concatMapSingle { upload -> upload.map { listOf(it) }.onErrorReturnItem(emptyList()) }
            .observeOn(uiScheduler)
            .subscribe { uploaded ->
                update { it.copy(status = CreateTaskState.Status.CAN_CREATE, attachments = it.attachments + uploaded) }
            })
    }

    /** type is "image", "video" or "file". */
    fun uploadFile(uri: String, networkEid: String, type: String) {
        // Must follow subscribeForUploads: an upload posted with no subscriber is dropped, and the
        // status stays IN_PROGRESS.
        update { it.copy(status = CreateTaskState.Status.IN_PROGRESS) }
        // Deferred, so the name and type lookup runs on the io scheduler when the queue reaches
        // this upload, not on the caller's thread.
        uploads.onNext(Single.defer {
            val (name, mimeType) = describe(Uri.parse(uri), type)
            api.uploadFile(networkEid, uri, name, mimeType)
        }.subscribeOn(ioScheduler).map { it.toUiModel() })
    }

    /**
     * The completable yields the id as text so the reducer can match it; deleting upload 42
     * removes the attachment whose id is "42".
     */
    fun deleteUpload(networkEid: String, uploadId: Long) =
        execute(api.deleteUpload(networkEid, uploadId).toSingleDefault(uploadId.toString())) { state, id ->
            state.copy(attachments = state.attachments.filterNot { it.id == id })
        }

    override fun onCleared() = disposables.dispose()

    /**
     * failedStatus is the status set when the call errors; it defaults to CAN_CREATE.
     */
    private fun <T : Any> execute(
        call: Single<T>,
        failedStatus: CreateTaskState.Status = CreateTaskState.Status.CAN_CREATE,
        reduce: (CreateTaskState, T) -> CreateTaskState,
    ) {
        update { it.copy(status = CreateTaskState.Status.IN_PROGRESS) }
        // On success the status returns to CAN_CREATE before reduce runs, so a reducer that sets
        // its own status wins; a call still running when the view model is cleared is disposed and
        // never touches the state.
        disposables.add(call.subscribeOn(ioScheduler).observeOn(uiScheduler).subscribe(
            { result -> update { reduce(it.copy(status = CreateTaskState.Status.CAN_CREATE), result) } },
            { update { it.copy(status = failedStatus) } },
        ))
    }

    private fun update(change: (CreateTaskState) -> CreateTaskState) {
        // The value is never null here, because the LiveData starts with a state and only this
        // method writes it.
        state.value = change(state.value!!)
    }

    private fun describe(uri: Uri, type: String): Pair<String, String> {
        // The display name from the content provider comes first; a failed query, a null cursor or
        // an empty one falls back to the last path segment, then to the type itself, such as
        // "image".
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> cursor.takeIf { it.moveToFirst() }?.getString(0) }
        }.getOrNull() ?: uri.lastPathSegment ?: type
        // The resolver's type wins; otherwise image gives image/jpeg, video gives video/mp4, and
        // any other type gets a generic binary type.
        val mimeType = contentResolver.getType(uri) ?: when (type) {
            "image" -> "image/jpeg"
            "video" -> "video/mp4"
            else -> "application/octet-stream"
        }
        return name to mimeType
    }

    private fun UserModel.toAssignedUser(label: String) = CreateTaskState.AssignedUser(eid, avatarUrl, label)

    private fun FileAttachmentModel.toUiModel() = ComposeAttachmentUiModel(eid, name, mimeType)

    /**
     * Reads the local date-time in the device's time zone, then converts that instant to a Date.
     */
    private fun LocalDateTime.toDate(): Date = DateTimeUtils.toDate(atZone(ZoneId.systemDefault()).toInstant())
}
