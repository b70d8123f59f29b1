/*
 * Declares every server call as an RxJava source. Reads and writes return Single, deletes and
 * channel opening return Completable, and live task events arrive as an Observable. Almost every
 * call is scoped to a network by its eid; feature toggles and the feedback address are global, and
 * the task channel is keyed by account id.
 */
package com.vallelix.module.data.api

import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.repository.featuretoggle.CombinedToggles
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.Date

/** The server's calls that the app makes, each on behalf of the signed-in user. */
interface VallelixApi {
    fun getMyTasks(networkEid: String): Single<List<TaskModel>>
    fun getOtherTasks(networkEid: String): Single<List<TaskModel>>
    fun getTask(networkEid: String, taskEid: String): Single<TaskModel>
    fun createTask(
        networkEid: String,
        recipientEid: String,
        recipientType: RecipientModel.Type,
        title: String,
        type: HasTaskModel.Type,
        attachmentIds: List<String>,
        dueDate: Date?,
    ): Single<TaskModel>
    /**
     * dueDate is nullable here and in createTask, matching TaskModel.dueDate.
     */
    fun editTask(networkEid: String, taskEid: String, title: String, dueDate: Date?, attachmentIds: List<String>): Single<TaskModel>
    fun updateTaskStatus(networkEid: String, taskEid: String, completed: Boolean): Single<TaskModel>
    /**
     * Deletes return no body, so they are Completable.
     */
    fun deleteTask(networkEid: String, taskEid: String): Completable
    fun uploadFile(networkEid: String, uri: String, name: String, mimeType: String): Single<FileModel>
    fun deleteUpload(networkEid: String, uploadId: Long): Completable
    fun getUsers(networkEid: String): Single<List<UserModel>>
    fun getRecipients(networkEid: String): Single<List<RecipientModel>>
    fun getFeatureToggles(): Single<CombinedToggles>
    fun getFeedbackFormAddress(): Single<String>
    fun openTaskChannel(accountId: String): Completable
    fun observeTaskChannel(accountId: String): Observable<TaskPayload>
}
