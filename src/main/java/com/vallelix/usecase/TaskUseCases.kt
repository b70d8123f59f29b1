/*
 * Runs task operations against the server and keeps the local repository in step. Fetching, status
 * updates and deletion call the API, and only when the call succeeds do they write the result or
 * the deletion to TaskRepository. Callers get a Completable, so they see success or failure but no
 * data.
 */
package com.vallelix.usecase

import com.vallelix.module.data.api.VallelixApi
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.storage.repository.task.TaskRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.net.URL
import javax.inject.Inject

class FetchAndStoreTasksUseCase @Inject constructor(private val api: VallelixApi, private val repository: TaskRepository) {
    fun getMyTasks(networkEid: String): Completable =
        api.getMyTasks(networkEid).doOnSuccess { repository.storeMyTasks(networkEid, it) }.ignoreElement()

    fun getOtherTasks(networkEid: String): Completable =
        api.getOtherTasks(networkEid).doOnSuccess { repository.storeOtherTasks(networkEid, it) }.ignoreElement()
}

class FetchAndStoreTaskUseCase @Inject constructor(private val api: VallelixApi, private val repository: TaskRepository) {
    fun execute(networkEid: String, taskEid: String): Completable =
        api.getTask(networkEid, taskEid).doOnSuccess { repository.storeTask(networkEid, it) }.ignoreElement()
}

class UpdateTaskStatusUseCase @Inject constructor(private val api: VallelixApi, private val repository: TaskRepository) {
    fun execute(networkEid: String, taskEid: String, completed: Boolean): Completable =
        api.updateTaskStatus(networkEid, taskEid, completed).doOnSuccess { repository.storeTask(networkEid, it) }.ignoreElement()
}

class DeleteTaskUseCase @Inject constructor(private val api: VallelixApi, private val repository: TaskRepository) {
    fun execute(networkEid: String, taskEid: String): Completable =
        api.deleteTask(networkEid, taskEid).doOnComplete { repository.deleteTask(networkEid, taskEid) }
}

/** The account's channel of task events. */
class ListenForTaskUpdatesUseCase @Inject constructor(private val api: VallelixApi) {
    fun init(accountId: String): Completable = api.openTaskChannel(accountId)

    fun observe(accountId: String, event: TaskPayload.Event): Observable<TaskPayload> =
        api.observeTaskChannel(accountId).filter { it.event == event }
}

class GetFeedbackFormUrlUseCase @Inject constructor(private val api: VallelixApi) {
    /**
     * trimEnd drops every trailing slash, so an address ending in "//" with form id "7" still
     * gives exactly one slash before "7". An invalid result makes the Single fail with
     * MalformedURLException.
     */
    fun execute(formId: String): Single<URL> = api.getFeedbackFormAddress().map { URL("${it.trimEnd('/')}/$formId") }
}
