/*
 * Names the kinds of task the create screen can make, and reads that screen's arguments. Each
 * TaskType carries the recipient type and task type it maps to. fromBundle turns a bundle into
 * CreateTaskFragmentArgs and falls back to the defaults for missing keys.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import androidx.navigation.NavArgs
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.module.data.model.domain.RecipientModel

/** The kind of task the create screen makes; NONE edits an existing task. */
enum class TaskType(val recipientType: RecipientModel.Type, val type: HasTaskModel.Type) {
    NONE(RecipientModel.Type.USER, HasTaskModel.Type.UNKNOWN),
    INDIVIDUAL(RecipientModel.Type.USER, HasTaskModel.Type.INDIVIDUAL),
    SHARED(RecipientModel.Type.GROUP, HasTaskModel.Type.SHARED),
    SPLIT(RecipientModel.Type.GROUP, HasTaskModel.Type.SPLIT),
}

/** What Safe Args would generate for the create screen's arguments. */
data class CreateTaskFragmentArgs(val taskType: TaskType = TaskType.NONE, val taskId: String? = null) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CreateTaskFragmentArgs {
            // Set so that getSerializable can load the TaskType class.
            bundle.classLoader = CreateTaskFragmentArgs::class.java.classLoader
            @Suppress("DEPRECATION")
            return CreateTaskFragmentArgs(bundle.getSerializable("taskType") as? TaskType ?: TaskType.NONE, bundle.getString("taskId"))
        }
    }
}
