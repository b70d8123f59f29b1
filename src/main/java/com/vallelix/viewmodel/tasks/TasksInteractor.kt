/*
 * Turns a stream of task-screen actions into a stream of results by routing each action type
 * through its own Rx transformer and merging what they emit. A SubscribeToData action fans out to
 * six transformers. One opens the task update channel, and one combines the active user, stored
 * tasks, feedback state, pending-only flag and v2 toggle into LoadingSucceeded. The other four
 * react to created, deleted, completed and ongoing events, and the last two write status changes
 * into the task repository. Load actions fetch and store tasks between started and finished
 * markers, UpdateStatus runs updates one at a time, and the show/hide actions flip a shared
 * BehaviorSubject that the combined data stream watches, so the list is refiltered without a
 * refetch.
 */
package com.vallelix.viewmodel.tasks

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.usecase.FetchAndStoreTasksUseCase
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.util.Quadruple
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit

class TasksInteractor(
    private val fetchAndStoreTasksUseCase: FetchAndStoreTasksUseCase,
    private val tasksRepository: TaskRepository,
    private val listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
    storageUtils: SharedStorageUtils,
    private val updateTaskStatusUseCase: UpdateTaskStatusUseCase,
    private val userRepository: UserRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler,
    private val getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
    private val featureToggleRepository: FeatureToggleRepository,
) : Interactor<TasksAction, TasksResult> {

    /**
     * Starts as true, so completed tasks stay hidden until a ShowCompletedTasks action pushes
     * false; as a BehaviorSubject it hands its current value to every new combineLatest
     * subscription at once.
     */
    private val showOnlyPendingTasksSubject = BehaviorSubject.createDefault(true)
    /**
     * The !! holds because the subject is created with a default and the shown code only ever
     * pushes true or false into it.
     */
    val showOnlyPendingTasks: Boolean
        get() = showOnlyPendingTasksSubject.value!!

    /**
     * @return  TaskModel for both tasks assign to me and other users,
     *          a boolean if feedback button should be shown
     *          an URL to the feedback button
     *          and an error if something goes wrong.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<TasksAction.SubscribeToData, TasksResult> { actions ->
            actions.distinctUntilChanged()
                .switchMap { initialData ->
                    Observable.combineLatest(
                        userRepository.observeActiveUser().filterSome(),
                        tasksRepository.observeAll(initialData.networkEid),
                        featureToggleRepository.observeCombinedToggles()
                            .map { it.taskManagementFeedback }
                            .distinctUntilChanged()
                            .switchMap { isFeedbackActive -> observeFeedbackPair(isFeedbackActive) },
                        showOnlyPendingTasksSubject.distinctUntilChanged(),
                        featureToggleRepository.observeCombinedToggles().map { it.taskManagementV2 },
                    ) { user, unfilteredTasks, feedbackPair, onlyPendingTasks, taskManagementV2 ->
                        // apply transformations over the tasks if required
                        val tasks = when (onlyPendingTasks) {
                            // Example: with myTasks [A pending, B completed] and otherTasks [C
                            // completed], pending mode yields myTasks [A] and otherTasks []; copy
                            // carries over any other fields of the unfiltered value unchanged.
                            true -> unfilteredTasks.copy(
                                myTasks = unfilteredTasks.myTasks.filterNot { it.isCompleted },
                                otherTasks = unfilteredTasks.otherTasks.filterNot { it.isCompleted },
                            )
                            else -> unfilteredTasks
                        }
                        // combineLatest emits nothing until all five sources have emitted once, so
                        // a slow feedback URL fetch also delays the first LoadingSucceeded; after
                        // that any source change recombines, and distinctUntilChanged below drops
                        // a combination equal to the previous one.
                        Quadruple(user, tasks, feedbackPair, taskManagementV2)
                    }
                        .subscribeOn(ioScheduler)
                        .distinctUntilChanged()
                        .map<TasksResult> { (user, tasks, feedbackPair, taskManagementV2) ->
                            val (showFeedbackButton, feedbackFormUrl) = feedbackPair
                            // The outer distinctUntilChanged makes a repeated identical
                            // SubscribeToData leave the current stream running, while a different
                            // one is switched to. Because onErrorReturn sits inside switchMap, a
                            // failure ends only the inner stream with one Error, and later actions
                            // can still start loading again.
                            TasksResult.LoadingSucceeded(
                                user.eid,
                                tasks.myTasks,
                                tasks.otherTasks,
                                showFeedbackButton,
                                feedbackFormUrl,
                                taskManagementV2,
                            )
                        }
                        .onErrorReturn { TasksResult.Error(it) }
                }
        }

    /**
     * @return TasksResult.NewTasksAvailable when new tasks are detected.
     */
    private val subscribeNewTaskProcessor =
        ObservableTransformer<TasksAction.SubscribeToData, TasksResult> { initialData ->
            initialData.switchMap {
                // storageUtils.accountId must be non-null when SubscribeToData arrives, because
                // the !! runs before the inner onErrorReturn is attached. switchMap drops the
                // previous listener on each new action, and every CREATED event becomes a
                // payload-free NewTasksAvailable.
                listenForTaskUpdatesUseCase.observe(storageUtils.accountId!!, TaskPayload.Event.CREATED)
                    .map<TasksResult> { TasksResult.NewTasksAvailable }
                    .onErrorReturn { TasksResult.Error(it) }
            }
        }

    /**
     * @return TasksResult.TaskDeleted when a task is deleted.
     */
    private val subscribeDeleteTaskProcessor =
        ObservableTransformer<TasksAction.SubscribeToData, TasksResult> { initialData ->
            initialData.switchMap {
                // Same shape as the created-event listener: every DELETED event maps to
                // TaskDeleted, and a listener error becomes Error without touching the other
                // branches.
                listenForTaskUpdatesUseCase.observe(storageUtils.accountId!!, TaskPayload.Event.DELETED)
                    .map<TasksResult> { TasksResult.TaskDeleted }
                    .onErrorReturn { TasksResult.Error(it) }
            }
        }

    /**
     * Completable where the current task status is updated as completed.
     */
    private val subscribeCompletedTaskProcessor =
        ObservableTransformer<TasksAction.SubscribeToData, TasksResult> { initialData ->
            initialData.switchMap {
                // Each COMPLETED payload marks that task completed in the action's network,
                // recording the payload's completedBy and the local current time.
                // flatMapCompletable lets several updates run at once and completes only when the
                // event stream does.
                val completable = listenForTaskUpdatesUseCase
                    .observe(storageUtils.accountId!!, TaskPayload.Event.COMPLETED)
                    .flatMapCompletable { completedTaskPayload ->
                        tasksRepository.updateTaskStatus(
                            it.networkEid,
                            completedTaskPayload.taskEid,
                            true,
                            completedTaskPayload.completedBy,
                            Date(),
                        )
                    }

                // Emits no result on success, only an Error on failure; the updated status reaches
                // the screen through tasksRepository.observeAll in the data processor.
                completable.asProcessor()
            }
        }

    /**
     * Completable where the current task status is updated as ongoing.
     */
    private val subscribeOngoingTaskProcessor =
        ObservableTransformer<TasksAction.SubscribeToData, TasksResult> { initialData ->
            initialData.switchMap {
                // Uses the three-argument updateTaskStatus with false, passing no completer or
                // date, to move the task back to ongoing.
                val completable = listenForTaskUpdatesUseCase
                    .observe(storageUtils.accountId!!, TaskPayload.Event.ONGOING)
                    .flatMapCompletable { ongoingTaskPayload ->
                        tasksRepository.updateTaskStatus(
                            it.networkEid,
                            ongoingTaskPayload.taskEid,
                            false,
                        )
                    }
                completable.asProcessor()
            }
        }

    /**
     * Initializes the task updates channel for the current account.
     */
    private val subscribeToEmitterChannelProcessor =
        ObservableTransformer<TasksAction.SubscribeToData, TasksResult> { initialData ->
            initialData.flatMapCompletable {
                // Uses flatMapCompletable, not switchMap, so every SubscribeToData starts an init
                // and none is cancelled. The branch emits no items, and it has no onErrorReturn,
                // so an init error is not turned into a result.
                listenForTaskUpdatesUseCase.init(storageUtils.accountId!!)
            }.toObservable()
        }

    /**
     * Emits LoadingStarted with the refresh flag, then runs the fetch, which emits no items. On
     * completion it waits 500 ms on timerScheduler and emits LoadingFinished. A new
     * LoadMyTasksData cancels the running fetch and its pending LoadingFinished. On error,
     * LoadingFinished is skipped and MyTasks.Error is emitted instead.
     */
    private val fetchMyTasksProcessor =
        ObservableTransformer<TasksAction.LoadMyTasksData, TasksResult> { initialData ->
            initialData.switchMap {
                fetchAndStoreTasksUseCase.getMyTasks(it.networkEid)
                    .toObservable<TasksResult>()
                    .startWithItem(TasksResult.MyTasks.LoadingStarted(it.isRefreshing))
                    .concatWith(
                        Observable.just(TasksResult.MyTasks.LoadingFinished)
                            .delay(500L, TimeUnit.MILLISECONDS, timerScheduler)
                    )
                    .onErrorReturn { TasksResult.MyTasks.Error(it) }
            }
        }

    /**
     * Mirrors the my-tasks loader for other users' tasks, with its own OtherTasks result types so
     * both lists track loading and errors separately.
     */
    private val fetchOtherTasksProcessor =
        ObservableTransformer<TasksAction.LoadOtherTasksData, TasksResult> { initialData ->
            initialData.switchMap {
                fetchAndStoreTasksUseCase.getOtherTasks(it.networkEid)
                    .toObservable<TasksResult>()
                    .startWithItem(TasksResult.OtherTasks.LoadingStarted(it.isRefreshing))
                    .concatWith(
                        Observable.just(TasksResult.OtherTasks.LoadingFinished)
                            .delay(500L, TimeUnit.MILLISECONDS, timerScheduler),
                    )
                    .onErrorReturn { TasksResult.OtherTasks.Error(it) }
            }
        }

    /**
     * concatMap queues updates so each finishes before the next starts, keeping them in arrival
     * order; a success emits nothing because the change flows back through observeAll.
     */
    private val updateTaskStatusProcessor =
        ObservableTransformer<TasksAction.UpdateStatus, TasksResult> { updateStatus ->
            updateStatus.concatMap { (networkEid, taskEid, completed) ->
                updateTaskStatusUseCase.execute(networkEid, taskEid, completed)
                    .subscribeOn(ioScheduler)
                    .toObservable<TasksResult>()
                    .onErrorResumeNext {
                        // A failing update emits UpdateStatusFailed first and then Error carrying
                        // the throwable, and the queue continues with the next update.
                        Observable.fromCallable<TasksResult> { TasksResult.Error(it) }
                            .startWithItem(TasksResult.UpdateStatusFailed)
                    }
            }
        }

    /**
     * Processor to show tasks
     */
    private val showAllTasksProcessor =
        ObservableTransformer<TasksAction.ShowCompletedTasks, TasksResult> {
            // The completable only sets the flag and finishes at once; the visible effect arrives
            // through the data processor's combineLatest, which recomputes with the unfiltered
            // lists.
            it.switchMap {
                val completedCompletable = Completable.fromAction {
                    showOnlyPendingTasksSubject.onNext(false)
                }
                completedCompletable.asProcessor()
            }
        }

    /**
     * Processor to hide completed tasks
     */
    private val hideCompletedTasksProcessor =
        ObservableTransformer<TasksAction.HideCompletedTasks, TasksResult> {
            // Pushes true back so the data processor filters out completed tasks again; like the
            // show processor, it emits no result unless the action fails.
            it.switchMap {
                val completedCompletable = Completable.fromAction {
                    showOnlyPendingTasksSubject.onNext(true)
                }
                completedCompletable.asProcessor()
            }
        }

    /**
     * With the toggle on, pairs the fetched feedback form URL with true; with it off, emits false
     * and null once. The caller switchMaps on distinct toggle values, so turning feedback off
     * drops a pending fetch.
     */
    private fun observeFeedbackPair(feedbackActive: Boolean): Observable<Pair<Boolean, URL?>> =
        when (feedbackActive) {
            true -> getFeedbackFormUrlUseCase.execute(FEEDBACK_TALLY_ID)
                .toObservable()
                .map { feedbackActive to it }

            else -> Observable.just(false to null)
        }

    /**
     * observeOn moves action handling onto ioScheduler. publish shares one upstream subscription
     * among the eleven branches, so every action reaches each ofType filter once, and
     * SubscribeToData feeds six of them.
     */
    override fun actionProcessor():
        ObservableTransformer<in TasksAction, out TasksResult> {
        return ObservableTransformer<TasksAction, TasksResult> { actions ->
            actions.observeOn(ioScheduler)
                .publish { intentObservable: Observable<TasksAction> ->
                    Observable.merge(
                        listOf(
                            intentObservable.ofType(TasksAction.SubscribeToData::class.java)
                                .compose(subscribeToEmitterChannelProcessor),
                            intentObservable.ofType(TasksAction.SubscribeToData::class.java)
                                .compose(subscribeToDataProcessor),
                            intentObservable.ofType(TasksAction.LoadMyTasksData::class.java)
                                .compose(fetchMyTasksProcessor),
                            intentObservable.ofType(TasksAction.LoadOtherTasksData::class.java)
                                .compose(fetchOtherTasksProcessor),
                            intentObservable.ofType(TasksAction.SubscribeToData::class.java)
                                .compose(subscribeNewTaskProcessor),
                            intentObservable.ofType(TasksAction.SubscribeToData::class.java)
                                .compose(subscribeDeleteTaskProcessor),
                            intentObservable.ofType(TasksAction.SubscribeToData::class.java)
                                .compose(subscribeCompletedTaskProcessor),
                            intentObservable.ofType(TasksAction.SubscribeToData::class.java)
                                .compose(subscribeOngoingTaskProcessor),
                            intentObservable.ofType(TasksAction.UpdateStatus::class.java)
                                .compose(updateTaskStatusProcessor),
                            intentObservable.ofType(TasksAction.ShowCompletedTasks::class.java)
                                .compose(showAllTasksProcessor),
                            intentObservable.ofType(TasksAction.HideCompletedTasks::class.java)
                                .compose(hideCompletedTasksProcessor),
                        ),
                    )
                }
        }
    }

    /**
     * Turns a side-effect completable into a result stream that emits nothing on success and one
     * Error on failure, subscribing on ioScheduler.
     */
    private fun Completable.asProcessor() =
        subscribeOn(ioScheduler)
            .toObservable<TasksResult>()
            .onErrorReturn { TasksResult.Error(it) }

    companion object {
        /**
         * Identifier passed to getFeedbackFormUrlUseCase whenever the task management feedback
         * toggle is on.
         */
        private const val FEEDBACK_TALLY_ID = "i68TqzlG"
    }
}
