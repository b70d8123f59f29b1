/*
 * Turns task-detail screen actions into results. actionProcessor shares one action stream, routes
 * each action by type to a matching transformer and merges what they emit. A SubscribeToDetailData
 * action drives four of these: one starts the update listener, one observes user, task and
 * toggles, and two react to COMPLETED and ONGOING events by updating the stored status and
 * refetching the task. currentShownFiles is written by the data observation and read by the
 * file-click handling, so clicks see the files of the last emitted task. Most branches turn
 * failures into Error results instead of ending the merged stream.
 */
package com.vallelix.viewmodel.tasks

import android.Manifest
import com.gojuno.koptional.None
import com.gojuno.koptional.Some
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.other.isImageMimeType
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.usecase.CheckPermissionsUseCase
import com.vallelix.usecase.DeleteTaskUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.FetchAndStoreTaskUseCase
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.combineLatestWithTriple
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.tasks.TaskDetailResult.Error
import com.vallelix.viewmodel.tasks.TaskDetailResult.FileDownloadStarted
import com.vallelix.viewmodel.tasks.TaskDetailResult.LoadingCompleted
import com.vallelix.viewmodel.tasks.TaskDetailResult.LoadingStarted
import com.vallelix.viewmodel.tasks.TaskDetailResult.LoadingSucceeded
import com.vallelix.viewmodel.tasks.TaskDetailResult.NoCachedData
import com.vallelix.viewmodel.tasks.TaskDetailResult.RequestStoragePermission
import com.vallelix.viewmodel.tasks.TaskDetailResult.TaskDeleted
import com.vallelix.viewmodel.tasks.TaskDetailResult.UpdateStatusFailed
import com.vallelix.viewmodel.tasks.TasksDetailAction.DeleteTask
import com.vallelix.viewmodel.tasks.TasksDetailAction.LoadDetailData
import com.vallelix.viewmodel.tasks.TasksDetailAction.OnFileClicked
import com.vallelix.viewmodel.tasks.TasksDetailAction.SubscribeToDetailData
import com.vallelix.viewmodel.tasks.TasksDetailAction.UpdateStatus
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import java.util.Date

class TaskDetailInteractor(
    private val tasksRepository: TaskRepository,
    private val fetchAndStoreTaskUseCase: FetchAndStoreTaskUseCase,
    private val listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
    private val storageUtils: SharedStorageUtils,
    private val updateTaskStatusUseCase: UpdateTaskStatusUseCase,
    private val deleteTaskUseCase: DeleteTaskUseCase,
    private val userRepository: UserRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    private val checkPermissionsUseCase: CheckPermissionsUseCase,
    private val downloadFileRxUseCase: DownloadFileRxUseCase,
    private val featureToggleRepository: FeatureToggleRepository
) : Interactor<TasksDetailAction, TaskDetailResult> {

    // File attachments of the currently shown task, used when opening images or downloading files
    @Volatile
    private var currentShownFiles: List<FileModel> = emptyList()

    /**
     * Drops a subscribe action equal to the previous one, and switchMap disposes the earlier
     * observation when a different action arrives, so only one task is observed at a time.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<SubscribeToDetailData, TaskDetailResult> { actions ->
            actions
                .distinctUntilChanged()
                .switchMap {
                    // combineLatest emits only after all three sources have emitted, and
                    // filterSome holds output back until an active user exists.
                    combineLatestWithTriple(
                        userRepository.observeActiveUser().filterSome(),
                        tasksRepository.observeSingle(it.networkEid, it.taskEid),
                        featureToggleRepository.observeCombinedToggles()
                    ).subscribeOn(ioScheduler)
                        .distinctUntilChanged()
                        .doOnNext { (_, optionalTask, _) ->
                            currentShownFiles = when (optionalTask) {
                                is Some -> optionalTask.value.attachments.filterIsInstance<FileModel>()
                                // Clears the list when the task is absent, so a click never
                                // resolves against files of an earlier task.
                                None -> emptyList()
                            }
                        }
                        .map { (activeUser, optionalTask, featureToggles) ->
                            val task = optionalTask.toNullable()
                            // A task missing from local storage yields NoCachedData, letting the
                            // screen tell "not cached yet" apart from a loaded task.
                            if (task == null) {
                                NoCachedData
                            } else {
                                LoadingSucceeded(activeUser.eid, task, featureToggles.taskManagementV2)
                            }
                        }
                        .onErrorReturn {
                            // After this Error the inner observation completes, so observing
                            // resumes only when a new action passes the distinct filter above.
                            Error(it)
                        }
                }
        }

    /**
     * Emits LoadingStarted(isRefreshing), then LoadingCompleted once the fetch finishes; on
     * failure Error replaces LoadingCompleted. A new LoadDetailData disposes the fetch still
     * running.
     */
    private val fetchTaskProcessor =
        ObservableTransformer<LoadDetailData, TaskDetailResult> { actions ->
            actions.switchMap { action ->
                fetchAndStoreTaskUseCase.execute(action.networkEid, action.taskEid)
                    .toObservable<TaskDetailResult>()
                    .startWithItem(LoadingStarted(action.isRefreshing))
                    .concatWith(Observable.just(LoadingCompleted))
                    .onErrorReturn { Error(it) }
            }
        }

    /**
     * For each COMPLETED event, marks the payload's task as completed locally with the payload's
     * completer and the current time, then refetches the task named in the action, not the one in
     * the payload. Expects accountId to be set; the !! throws otherwise.
     */
    private val subscribeCompletedTaskProcessor =
        ObservableTransformer<SubscribeToDetailData, TaskDetailResult> { actions ->
            actions.switchMap { action ->
                asProcessor(
                    listenForTaskUpdatesUseCase.observe(
                        storageUtils.accountId!!,
                        TaskPayload.Event.COMPLETED
                    ).flatMapCompletable { taskPayload ->
                        tasksRepository.updateTaskStatus(
                            networkEid = action.networkEid,
                            messageEid = taskPayload.taskEid,
                            isCompleted = true,
                            completedBy = taskPayload.completedBy,
                            completedAt = Date()

                        ).andThen(
                            fetchAndStoreTaskUseCase.execute(action.networkEid, action.taskEid)
                        )
                    }
                )
            }
        }

    /**
     * Same flow as the COMPLETED listener, but for ONGOING events, marking the task as not
     * completed and passing no completer or time.
     */
    private val subscribeOngoingTaskProcessor =
        ObservableTransformer<SubscribeToDetailData, TaskDetailResult> { actions ->
            actions.switchMap { action ->
                asProcessor(
                    listenForTaskUpdatesUseCase.observe(
                        storageUtils.accountId!!,
                        TaskPayload.Event.ONGOING
                    ).flatMapCompletable { taskPayload ->
                        tasksRepository.updateTaskStatus(
                            networkEid = action.networkEid,
                            messageEid = taskPayload.taskEid,
                            isCompleted = false
                        ).andThen(
                            fetchAndStoreTaskUseCase.execute(action.networkEid, action.taskEid)
                        )
                    }
                )
            }
        }

    /**
     * Emits no results; it only runs init for each subscribe action. flatMapCompletable starts a
     * new init per action without disposing earlier ones, and init errors are not turned into
     * Error.
     */
    private val subscribeToEmitterChannelProcessor =
        ObservableTransformer<SubscribeToDetailData, TaskDetailResult> { actions ->
            actions.flatMapCompletable {
                listenForTaskUpdatesUseCase.init(storageUtils.accountId!!)
            }.toObservable()
        }

    /**
     * Emits nothing on success; on failure emits UpdateStatusFailed and then Error. The
     * destructuring depends on the component order of UpdateStatus.
     */
    private val updateTaskStatusProcessor =
        ObservableTransformer<UpdateStatus, TaskDetailResult> { actions ->
            actions.switchMap { (networkEid, messageEid, isCompleted) ->
                updateTaskStatusUseCase.execute(networkEid, messageEid, isCompleted)
                    .subscribeOn(ioScheduler)
                    .toObservable<TaskDetailResult>()
                    .onErrorResumeNext { error: Throwable ->
                        Observable.fromCallable<TaskDetailResult> {
                            Error(error)
                        }.startWithItem(UpdateStatusFailed)
                    }
            }
        }

    /**
     * flatMap rather than switchMap, so a second click does not cancel an earlier open or
     * download. Image types go to the viewer and all others are downloaded.
     */
    private val fileClickedProcessor =
        ObservableTransformer<OnFileClicked, TaskDetailResult> { actions ->
            actions.flatMap { action ->
                if (isImageMimeType(action.mimeType)) {
                    openImagesScreen(action)
                } else {
                    downloadFile(action)
                }
            }
        }

    /**
     * onErrorComplete swallows a delete failure, so TaskDeleted follows every delete attempt,
     * whether it succeeded or failed.
     */
    private val deleteTaskProcessor =
        ObservableTransformer<DeleteTask, TaskDetailResult> { actions ->
            actions.switchMap { action ->
                deleteTaskUseCase.execute(action.networkEid, action.taskEid)
                    .onErrorComplete()
                    .toObservable<TaskDetailResult>()
                    .concatWith(Observable.just(TaskDeleted))
            }
        }

    /**
     * observeOn moves all processing to the IO scheduler. publish gives the eight ofType branches
     * one shared subscription, so each action reaches every branch whose type matches it. merge
     * subscribes the branches in list order, so the init branch receives each
     * SubscribeToDetailData before the other three branches that take it.
     */
    override fun actionProcessor(): ObservableTransformer<in TasksDetailAction, out TaskDetailResult> =
        ObservableTransformer { action ->
            action.observeOn(ioScheduler).publish { observable ->
                Observable.merge(
                    listOf(
                        observable.ofType(SubscribeToDetailData::class.java).compose(subscribeToEmitterChannelProcessor),
                        observable.ofType(SubscribeToDetailData::class.java).compose(subscribeToDataProcessor),
                        observable.ofType(LoadDetailData::class.java).compose(fetchTaskProcessor),
                        observable.ofType(SubscribeToDetailData::class.java).compose(subscribeCompletedTaskProcessor),
                        observable.ofType(SubscribeToDetailData::class.java).compose(subscribeOngoingTaskProcessor),
                        observable.ofType(UpdateStatus::class.java).compose(updateTaskStatusProcessor),
                        observable.ofType(DeleteTask::class.java).compose(deleteTaskProcessor),
                        observable.ofType(OnFileClicked::class.java).compose(fileClickedProcessor)
                    )
                )
            }
        }

    /**
     * Copies the current file list at subscription time, so a later write to currentShownFiles
     * cannot change the list while it is filtered.
     */
    private fun openImagesScreen(action: OnFileClicked): Observable<TaskDetailResult> =
        Single.fromCallable { currentShownFiles.toList() }
            .map<TaskDetailResult> { files ->
                val validFiles = files.filter {
                    // Only images with a URL can be shown. Example: files [image A, pdf B, image C
                    // with no URL, image D] give validFiles [A, D].
                    isImageMimeType(it.mimeType) && it.fileUrl != null
                }
                // Continuing the example, clicking D gives position 1; a file not in validFiles
                // gives -1.
                val clickedFileIndex = validFiles.indexOfFirst { it.eid == action.fileEid }

                // The fileUrl!! here cannot fail, because the filter above kept only files with a
                // URL.
                TaskDetailResult.OpenImages(
                    imageUrls = validFiles.map { it.fileUrl!! },
                    imageNames = validFiles.map { it.name },
                    selectedPosition = clickedFileIndex
                )
            }
            .toObservable()

    /**
     * Checks the storage write permission first. Without it, the only result is
     * RequestStoragePermission.
     */
    private fun downloadFile(action: OnFileClicked): Observable<TaskDetailResult> =
        checkPermissionsUseCase
            .execute(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .flatMapObservable { isPermissionGranted ->
                if (isPermissionGranted) {
                    // Expects the clicked file to be among the current files with a non-null URL;
                    // either !! throws otherwise, and the error is not turned into Error on this
                    // path.
                    val fileUrl =
                        currentShownFiles.firstOrNull { shownFile ->
                            shownFile.eid == action.fileEid
                        }!!.fileUrl!!

                    // Download errors are swallowed, so FileDownloadStarted is emitted once the
                    // completable returned by execute finishes, whether it succeeds or fails.
                    downloadFileRxUseCase
                        .execute(fileUrl, action.fileName, action.mimeType, action.networkEid)
                        .onErrorComplete()
                        .toObservable<TaskDetailResult>()
                        .concatWith(FileDownloadStarted)
                } else {
                    Observable.just(RequestStoragePermission)
                }
            }

    /**
     * Shared wrapper for the listener branches: it runs the completable on the IO scheduler, emits
     * no items, and turns a failure into one Error result before completing.
     */
    private fun asProcessor(completable: Completable): Observable<TaskDetailResult> =
        completable
            .subscribeOn(ioScheduler)
            .toObservable<TaskDetailResult>()
            .onErrorReturn { Error(it) }
}
