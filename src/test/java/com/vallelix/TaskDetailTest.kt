/*
 * Tests the task detail screen against the stub server. Each test seeds a task on behalf of
 * another user and opens it from a page of the Tasks screen. It then follows changes made on
 * screen or by the server acting as that user. The status changes reach the screen with no action,
 * while the title edit is loaded with Reload.
 */
package com.vallelix

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import com.vallelix.module.data.model.domain.HasTaskModel.Type.INDIVIDUAL
import com.vallelix.module.data.model.domain.HasTaskModel.Type.SHARED
import com.vallelix.ui.fragments.tasks.TaskDetailFragment
import com.vallelix.ui.fragments.tasks.TasksFragment
import nl.vallelix.flexjet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TaskDetailTest : AppTestCase() {
    private val completedCheckBox
        get() = activity.findViewById<CheckBox>(R.id.completedCheckBox)

    private fun openDetail(title: String, position: Int) {
        start()
        click(title, page(position))
        waitUntil { currentFragment is TaskDetailFragment && shown(title) != null }
    }

    @Test
    fun theDetailShowsItsLabelsAndFollowsStatusChanges() {
        val task = server.createTaskAs("user-2", "group-1", "Clean", SHARED)
        openDetail("Clean", 0)
        // The detail shows who created the task and the group it was given to.
        assertTrue(shown("Created by Bram Jansen") != null && shown("Kitchen") != null)
        completedCheckBox.performClick()
        // After the tick, the completer's row shows the current user, marked as you.
        waitUntil { shown("Anna de Vries (you)") != null }
        assertTrue(server.getTask("", task.eid).blockingGet().isCompleted)
        server.setStatusAs("user-2", task.eid, false)
        // Another user reopening the task clears both the box and the completer.
        waitUntil { !completedCheckBox.isChecked && shown("Anna de Vries (you)") == null }
        server.setStatusAs("user-2", task.eid, true)
        // Another user completing it ticks the box and shows that user as completer.
        waitUntil { completedCheckBox.isChecked && shown("Bram Jansen") != null }
        server.editTaskAs("user-2", task.eid, "Clean the oven", null, emptyList())
        click("Reload")
        waitUntil { shown("Clean the oven") != null }
        activity.onBackPressed()
        // Back on the list, page 0 is empty, because completed tasks stay hidden by default.
        waitUntil { currentFragment is TasksFragment && titles(0).isEmpty() }
    }

    @Test
    fun deletingATaskClosesTheDetail() {
        server.createTaskAs("user-1", "user-2", "Given", INDIVIDUAL)
        openDetail("Given", 1)
        click("Delete")
        waitUntil { currentFragment is TasksFragment && titles(1).isEmpty() }
        assertTrue(server.getOtherTasks("").blockingGet().isEmpty())
    }

    @Test
    fun anImageOpensInAViewerAndADocumentIsDownloaded() {
        val image = server.uploadFile("", "https://files.vallelix.nl/photo.jpg", "photo.jpg", "image/jpeg").blockingGet()
        val document = server.uploadFile("", "https://files.vallelix.nl/report.pdf", "report.pdf", "application/pdf").blockingGet()
        server.createTaskAs("user-2", "user-1", "Read", INDIVIDUAL, listOf(image.eid, document.eid))
        openDetail("Read", 0)
        click("photo.jpg")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val viewer = shadowOf(activity).nextStartedActivity
        // An image opens in an outside viewer through ACTION_VIEW, with the file's address and a
        // wildcard image type.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://files.vallelix.nl/photo.jpg", "image/*"), listOf(viewer.action, viewer.dataString, viewer.type))
        recreate()
        waitUntil { shown("report.pdf") != null }
        assertEquals("Task", activity.supportActionBar!!.title)
        // Recreating the activity does not start the viewer again.
        assertNull(shadowOf(activity).nextStartedActivity)
        click("report.pdf")
        waitUntil { shown("Download started") != null }
        // A document downloads with no permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The most recent request, at index count - 1, is for the document's address.
        assertEquals("https://files.vallelix.nl/report.pdf", shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())
    }
}
