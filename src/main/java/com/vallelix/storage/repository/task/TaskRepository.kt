/*
 * Holds every network's task lists as one immutable map inside a BehaviorSubject. All writers go
 * through update, which replaces the whole map. Readers observe a network's lists or a single task
 * and see each new state as it is pushed.
 */
package com.vallelix.storage.repository.task

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.TaskModel
import com.vallelix.module.data.model.domain.UserModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

data class TaskLists(val myTasks: List<TaskModel> = emptyList(), val otherTasks: List<TaskModel> = emptyList())

/** Keeps each network's task lists in memory. */
@Singleton
class TaskRepository @Inject constructor() {
    private val networks = BehaviorSubject.createDefault<Map<String, TaskLists>>(emptyMap())

    /**
     * A network with no entry reads as two empty lists; since TaskLists is a data class,
     * distinctUntilChanged drops emissions caused by changes to other networks.
     */
    fun observeAll(networkEid: String): Observable<TaskLists> =
        networks.map { it[networkEid] ?: TaskLists() }.distinctUntilChanged()

    /**
     * Searches my tasks first, so if an eid is in both lists that entry wins; emits None when the
     * task is absent.
     */
    fun observeSingle(networkEid: String, taskEid: String): Observable<Optional<TaskModel>> =
        observeAll(networkEid).map { lists -> (lists.myTasks + lists.otherTasks).firstOrNull { it.eid == taskEid }.toOptional() }

    fun storeMyTasks(networkEid: String, tasks: List<TaskModel>) = update(networkEid) { it.copy(myTasks = tasks) }

    fun storeOtherTasks(networkEid: String, tasks: List<TaskModel>) = update(networkEid) { it.copy(otherTasks = tasks) }

    /** Replaces the task where a list holds it; a task no list holds yet goes to my tasks. */
    fun storeTask(networkEid: String, task: TaskModel) = update(networkEid) { lists ->
        if (lists.otherTasks.any { it.eid == task.eid }) lists.copy(otherTasks = lists.otherTasks.replace(task))
        else lists.copy(myTasks = if (lists.myTasks.any { it.eid == task.eid }) lists.myTasks.replace(task) else lists.myTasks + task)
    }

    /**
     * Removes the eid from both lists; an unknown eid leaves them unchanged.
     */
    fun deleteTask(networkEid: String, taskEid: String) = update(networkEid) { lists ->
        lists.copy(myTasks = lists.myTasks.filterNot { it.eid == taskEid }, otherTasks = lists.otherTasks.filterNot { it.eid == taskEid })
    }

    /**
     * Deferred: the change runs on subscribe, on each subscription, on the subscriber's thread.
     */
    fun updateTaskStatus(
        networkEid: String,
        messageEid: String,
        isCompleted: Boolean,
        completedBy: UserModel? = null,
        completedAt: Date? = null,
    ): Completable = Completable.fromAction {
        // Applied to both lists. Only isCompleted and completedBy change, and completedBy becomes
        // null when not given.
        update(networkEid) { lists ->
            val change = { task: TaskModel ->
                if (task.eid == messageEid) task.copy(isCompleted = isCompleted, completedBy = completedBy) else task
            }
            TaskLists(lists.myTasks.map(change), lists.otherTasks.map(change))
        }
    }

    /**
     * Synchronized so two writers cannot read the same map and lose one of their changes.
     */
    @Synchronized
    private fun update(networkEid: String, change: (TaskLists) -> TaskLists) {
        // Never null, because the subject starts with an empty map.
        val all = networks.value!!
        networks.onNext(all + (networkEid to change(all[networkEid] ?: TaskLists())))
    }

    private fun List<TaskModel>.replace(task: TaskModel) = map { if (it.eid == task.eid) task else it }
}
