/*
 * Builds the navigation actions that leave the tasks screen. Each private data class pairs a
 * navigation action id with a Bundle of its arguments. The constructor is private, so callers can
 * only get these objects through the companion factory functions.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import nl.vallelix.flexjet.R

class TasksFragmentDirections private constructor() {
    private data class ActionToTaskDetailScreen(val taskEid: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_to_taskDetailScreen

        override fun getArguments(): Bundle {
                val result = Bundle()
                // The argument is stored under the key "taskEid".
                result.putString("taskEid", this.taskEid)
                return result
            }
    }

    /**
     * By default the type is TaskType.NONE and the id is null. TasksFragment passes only taskType,
     * so taskId stays null there.
     */
    private data class ActionToCreateTaskScreen(val taskType: TaskType = TaskType.NONE, val taskId: String? = null) : NavDirections {
        override fun getActionId(): Int = R.id.action_to_createTaskScreen

        override fun getArguments(): Bundle {
                val result = Bundle()
                // The Parcelable check comes first, so a type that implements both interfaces is
                // stored as Parcelable. If it implements neither, no "taskType" entry is written.
                if (Parcelable::class.java.isAssignableFrom(TaskType::class.java)) {
                    result.putParcelable("taskType", this.taskType as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(TaskType::class.java)) {
                    result.putSerializable("taskType", this.taskType as Serializable)
                }
                // A null taskId is still put in the Bundle, as a null entry under "taskId".
                result.putString("taskId", this.taskId)
                return result
            }
    }

    companion object {
        fun actionToTaskDetailScreen(taskEid: String): NavDirections = ActionToTaskDetailScreen(taskEid)

        fun actionToCreateTaskScreen(taskType: TaskType = TaskType.NONE, taskId: String? = null): NavDirections =
            ActionToCreateTaskScreen(taskType = taskType, taskId = taskId)
    }
}
