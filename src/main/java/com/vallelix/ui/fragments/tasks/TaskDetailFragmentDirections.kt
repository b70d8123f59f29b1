/*
 * Builds navigation directions from the task detail screen to the create task screen and packs the
 * task type and id into the argument bundle.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import nl.vallelix.flexjet.R

class TaskDetailFragmentDirections private constructor() {
  companion object {
    fun actionToCreateTaskScreen(taskType: TaskType = TaskType.NONE, taskId: String? = null): NavDirections =
        ActionToCreateTaskScreen(taskType, taskId)
  }

  private data class ActionToCreateTaskScreen(
    val taskType: TaskType = TaskType.NONE,
    val taskId: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_to_createTaskScreen

    override fun getArguments(): Bundle {
      val result = Bundle()
      // TaskType is stored as Parcelable or Serializable, depending on which it implements; if it
      // is neither, the key is left out.
      if (Parcelable::class.java.isAssignableFrom(TaskType::class.java)) {
        result.putParcelable("taskType", this.taskType as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(TaskType::class.java)) {
        result.putSerializable("taskType", this.taskType as Serializable)
      }
      // A null taskId is still written under its key.
      result.putString("taskId", this.taskId)
      return result
    }
  }
}
