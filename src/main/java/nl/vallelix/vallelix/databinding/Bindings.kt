// What view binding would generate for two layouts, with only the views that the code uses.
package nl.vallelix.vallelix.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.ui.view.AvatarView
import nl.vallelix.vallelix.R

/**
 * Binds the task creation layout's views, each found once when the binding is made.
 */
class FragmentTaskCreateBinding private constructor(val root: View) {
    /**
     * Every id must exist in the layout; a missing view makes construction fail, since these
     * properties are not nullable.
     */
    val recipientSelectionContainer: View = root.findViewById(R.id.recipientSelectionContainer)
    val assignToGroup: View = root.findViewById(R.id.assignToGroup)
    val iconTextView: TextView = root.findViewById(R.id.iconTextView)
    val assignToIdGroup: View = root.findViewById(R.id.assignToIdGroup)
    val avatarImageView: AvatarView = root.findViewById(R.id.avatarImageView)
    val assignedToNameTextView: TextView = root.findViewById(R.id.assignedToNameTextView)
    val taskTitleEditText: EditText = root.findViewById(R.id.taskTitleEditText)
    val dueDateSelectionTextView: TextView = root.findViewById(R.id.dueDateSelectionTextView)
    val dueDateDateTextView: TextView = root.findViewById(R.id.dueDateDateTextView)
    val dueDateTimeTextView: TextView = root.findViewById(R.id.dueDateTimeTextView)
    val dateSelectionClearButton: View = root.findViewById(R.id.dateSelectionClearButton)
    val attachImageButton: View = root.findViewById(R.id.attachImageButton)
    val maxAttachmentTextView: TextView = root.findViewById(R.id.maxAttachmentTextView)
    val imagesRecyclerView: RecyclerView = root.findViewById(R.id.imagesRecyclerView)
    val filesRecyclerView: RecyclerView = root.findViewById(R.id.filesRecyclerView)

    companion object {
        // Callable from Java on the class itself; it inflates with no parent, so the root gets no
        // layout parameters from the layout file, and whoever adds the root must supply them.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FragmentTaskCreateBinding(inflater.inflate(R.layout.fragment_task_create, null, false))
    }
}

/**
 * Binds the three containers of the task creation options layout.
 */
class FragmentOptionsTaskCreateBinding private constructor(val root: View) {
    val personalTaskContainer: View = root.findViewById(R.id.personalTaskContainer)
    val sharedGroupTaskContainer: View = root.findViewById(R.id.sharedGroupTaskContainer)
    val individualGroupTaskContainer: View = root.findViewById(R.id.individualGroupTaskContainer)

    companion object {
        // Uses the same unattached inflation as the task creation binding.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            FragmentOptionsTaskCreateBinding(inflater.inflate(R.layout.fragment_options_task_create, null, false))
    }
}
