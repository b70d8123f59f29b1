/*
 * Drives the create and edit task screen end to end against the stub server. Each test opens the
 * screen, either from the floating button's option dialog or from a task's Edit action, and fills
 * it through real views and dialogs. It then submits through the toolbar item and reads the stored
 * task back from the server. Recipients are chosen through pick, and attachments arrive as
 * activity results fed in by attach. Server reads come after a waitUntil on the screen, so the
 * save has finished before the stub is queried.
 */
package com.vallelix

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.module.data.model.domain.HasTaskModel.Type.INDIVIDUAL
import com.vallelix.ui.fragments.settings.profile.ProfileNameSettingsFragment
import com.vallelix.ui.fragments.tasks.CreateTaskFragment
import com.vallelix.ui.fragments.tasks.TaskDetailFragment
import com.vallelix.ui.fragments.tasks.TasksFragment
import com.vallelix.util.SharedStorageUtils
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import nl.vallelix.flexjet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class CreateTaskTest : AppTestCase() {
    private val createItem: MenuItem
        get() = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.createTask)

    private fun openCreateScreen(option: String) {
        start()
        waitUntil { activity.findViewById<View>(R.id.createTaskFab).isShown }
        activity.findViewById<View>(R.id.createTaskFab).performClick()
        idle()
        click(option, dialogRoot())
        // Waits for both the fragment and the action bar title, which shows the chosen option.
        waitUntil { currentFragment is CreateTaskFragment && activity.supportActionBar?.title == option }
    }

    private fun create(title: String) {
        activity.findViewById<EditText>(R.id.taskTitleEditText).setText(title)
        idle()
        // Once the title is set, the item must be enabled. The caller has already met the other
        // conditions, such as choosing a recipient.
        assertTrue(createItem.isEnabled)
        // Fires the item as a tap would, without needing its view in the toolbar.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.createTask, 0)
        waitUntil { currentFragment is TasksFragment }
    }

    private val attachmentCount
        get() = listOf(R.id.imagesRecyclerView, R.id.filesRecyclerView).sumOf { activity.findViewById<RecyclerView>(it).adapter!!.itemCount }

    /** A null uri stands for the camera's answer, which only says that it took the photo. */
    private fun attach(option: String, uri: String?, beforeStart: () -> Unit = {}) {
        val count = attachmentCount
        activity.findViewById<View>(R.id.attachImageButton).performClick()
        idle()
        // The attach menu is a popup window outside the activity's view tree. So the helper walks
        // every root view held by WindowManagerGlobal and takes the last ListView, which belongs
        // to the most recent popup.
        val popup = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .flatMap { views(it) }.filterIsInstance<ListView>().last()
        // Finds the position whose menu item title equals option, and throws if there is none.
        popup.performItemClick(null, (0 until popup.adapter.count).first { (popup.adapter.getItem(it) as MenuItem).title == option }, 0)
        idle()
        // Runs between the menu choice and reading the started activity, so a test can answer a
        // permission request first.
        beforeStart()
        val started = shadowOf(activity).nextStartedActivityForResult
        // For the camera, the result intent is null. Otherwise, the uri becomes the intent's data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, uri?.let { Intent().setData(Uri.parse(it)) })
        // Requires exactly one more attachment, so a choice that adds none or two fails here.
        waitUntil { attachmentCount == count + 1 }
    }

    private fun pickTime() {
        activity.findViewById<View>(R.id.dueDateTimeTextView).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    @Test
    fun aPersonalTaskGoesToThePickedUserWithItsDeadline() {
        openCreateScreen("Personal task")
        waitUntil { shown("Anna de Vries (you)") != null }
        click("Anna de Vries (you)")
        pick("Bram Jansen")
        waitUntil { shown("Bram Jansen") != null }
        // A recipient alone does not enable the item, because the title is still empty.
        assertFalse(createItem.isEnabled)
        click("Select a due date")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2030, 0, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        pickTime()
        // Clear empties both the date and the time, so the date label falls back to its prompt.
        click("Clear")
        assertTrue(shown("Jan 15, 2030") == null && shown("Select a due date") != null)
        click("Select a due date")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2030, 1, 3)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertTrue(shown("Feb 3, 2030") != null)
        // The time is still empty after a new date, because Clear wiped the 9:30 picked earlier.
        assertEquals("", activity.findViewById<TextView>(R.id.dueDateTimeTextView).text.toString())
        pickTime()
        create("Water the plants")
        waitUntil { titles(1) == listOf("Water the plants") }
        val task = server.getOtherTasks("").blockingGet().single()
        assertEquals("Bram Jansen", task.recipients.single().name)
        // Calendar months are zero-based, so 1 is February. The expected value is 3 February 2030
        // at 9:30, matching the date dialog's (2030, 1, 3) and the later pickTime.
        assertEquals(GregorianCalendar(2030, 1, 3, 9, 30).time, task.dueDate)
    }

    @Test
    fun aGroupTaskCarriesItsUploads() {
        openCreateScreen("Shared group task")
        click("Assign to")
        val rows = pick("Kitchen")
        // The picker started for a group task does not offer the whole network.
        assertFalse("Whole network" in rows)
        waitUntil { shown("Kitchen") != null }
        // Granting the camera permission up front lets Take photo start the camera with no
        // request. The back stack test below covers the request path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        attach("Take photo", null)
        attach("Add image", "content://gallery/photo.jpg")
        attach("Add video", "content://gallery/clip.mp4")
        attach("Add file", "content://files/notes.pdf")
        waitUntil { shown("clip.mp4") != null }
        // The delete button is looked up inside the label's parent, which is that attachment's
        // row.
        views(shown("clip.mp4")!!.parent as View).first { it.id == R.id.deleteAttachmentButton }.performClick()
        waitUntil { shown("clip.mp4") == null }
        create("Clean the kitchen")
        waitUntil { titles(0) == listOf("Clean the kitchen") }
        val task = server.getMyTasks("").blockingGet().single()
        // After the video is removed, the rest keep the order they were added in: the capture
        // first, then photo.jpg and notes.pdf.
        assertEquals(listOf("photo.jpg", "notes.pdf"), task.attachments.drop(1).map { it.name })
        // The camera's file gets a generated name that starts with capture_.
        assertTrue(task.attachments.first().name.startsWith("capture_"))
        assertEquals("image/jpeg", task.attachments[1].mimeType)
    }

    @Test
    fun atTheAttachmentLimitTheAttachButtonHides() {
        openCreateScreen("Individual group task")
        // Adds file0.txt through file9.txt. Each call waits for the count to grow by one.
        repeat(10) { attach("Add file", "content://files/file$it.txt") }
        assertFalse(activity.findViewById<View>(R.id.attachImageButton).isShown)
        // At ten attachments, the button hides and the limit message shows.
        assertTrue(shown("You can add up to 10 attachments") != null)
    }

    @Test
    fun aViewMadeAgainAfterTheBackStackListsEachAttachmentOnce() {
        openCreateScreen("Individual group task")
        click("Assign to")
        pick("Kitchen")
        attach("Add file", "content://docs/a.pdf")
        // The permission is not granted yet, so choosing the camera first raises a request, which
        // beforeStart answers before the camera start is read.
        attach("Take photo", null) {
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(activity).nextStartedActivityForResult // the request's own start
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            idle()
        }
        // Leaving for profile settings and coming back makes the create screen build its view
        // again from the back stack.
        shadowOf(activity).clickMenuItem(R.id.profileSettings)
        waitUntil { currentFragment is ProfileNameSettingsFragment }
        activity.onBackPressed()
        waitUntil { currentFragment is CreateTaskFragment && shown("a.pdf") != null }
        // Rebuilding the view starts no activity, such as the camera, a second time.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        attach("Add file", "content://docs/b.pdf")
        // The chosen group survives the round trip and still replaces the prompt.
        assertTrue(shown("Kitchen") != null && shown("Assign to") == null)
        create("Defrost the freezer")
        // substringBefore("_") turns capture_… into capture and leaves names without an underscore
        // unchanged, such as a.pdf.
        val names = server.getMyTasks("").blockingGet().single().attachments.map { it.name.substringBefore("_") }
        // Each attachment appears once, in the order it was added, even though the view was built
        // twice.
        assertEquals(listOf("a.pdf", "capture", "b.pdf"), names)
    }

    /** Gives Bram Jansen a task with the attachment plan.pdf and opens its edit screen. */
    private fun openEditScreen(title: String, due: Date? = null) {
        // The task goes from user-1 to user-2, so the edit screen is reached through page 1, the
        // tasks given to others.
        val upload = server.uploadFile("", "content://files/plan.pdf", "plan.pdf", "application/pdf").blockingGet()
        server.createTaskAs("user-1", "user-2", title, INDIVIDUAL, listOf(upload.eid), due)
        start()
        click(title, page(1))
        click("Edit")
        // The screen is ready only when the title and the existing attachment have both loaded.
        waitUntil { currentFragment is CreateTaskFragment && shown(title) != null && shown("plan.pdf") != null }
    }

    private fun save(title: String) {
        activity.findViewById<EditText>(R.id.taskTitleEditText).setText(title)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.createTask, 0)
        // Saving an edit goes back to the detail screen, not the list.
        waitUntil { currentFragment is TaskDetailFragment && shown(title) != null }
    }

    @Test
    fun editingATaskKeepsItsRecipientAndSavesTheChanges() {
        val due = GregorianCalendar(2031, Calendar.MARCH, 9, 10, 30).time
        openEditScreen("Old title", due)
        assertTrue(shown("Mar 9, 2031") != null)
        // When editing, the recipient is shown at half opacity and cannot be changed.
        assertEquals(0.5f, activity.findViewById<View>(R.id.assignedToNameTextView).alpha)
        activity.findViewById<View>(R.id.recipientSelectionContainer).performClick()
        // A tap on the recipient starts no picker.
        assertNull(shadowOf(activity).nextStartedActivity)
        save("New title")
        val task = server.getOtherTasks("").blockingGet().single()
        assertEquals(listOf("New title", "plan.pdf"), listOf(task.title, task.attachments.single().name))
        // The due date passed when the task was created is kept through the edit.
        assertEquals(due, task.dueDate)
    }

    @Test
    fun withoutAStoredNetworkTheEditScreenCloses() {
        server.createTaskAs("user-1", "user-2", "Sweep", INDIVIDUAL)
        start()
        click("Sweep", page(1))
        // The network id is cleared after the detail has opened and before Edit is tapped.
        SharedStorageUtils(app).networkEid = null
        click("Edit")
        // The edit screen closes itself, which leaves the detail shown.
        waitUntil { currentFragment is TaskDetailFragment && shown("Sweep") != null }
    }

    @Test
    fun anEditKeepsAnAttachmentWhoseUploadWasDeletedInAnUnsavedEdit() {
        openEditScreen("Plan the trip")
        // The upload is removed on screen, and the edit is then left without saving.
        views(shown("plan.pdf")!!.parent as View).first { it.id == R.id.deleteAttachmentButton }.performClick()
        waitUntil { shown("plan.pdf") == null }
        activity.onBackPressed()
        click("Edit")
        waitUntil { currentFragment is CreateTaskFragment && shown("plan.pdf") != null }
        save("Plan the holiday")
        // The attachment is still on the task after a later saved edit.
        assertEquals("plan.pdf", server.getOtherTasks("").blockingGet().single().attachments.single().name)
    }
}
