/*
 * Tests the two task lists on the Tasks screen: page 0 for tasks given to the current user and
 * page 1 for tasks they gave. Both are fed from the stub server. seed makes an open and a
 * completed incoming task plus one outgoing task. The tests then show or hide completed tasks,
 * tick check boxes, and let server changes made by other users reach the lists. They also cover
 * the feedback row and the analytics log.
 */
package com.vallelix

import android.widget.CheckBox
import androidx.viewpager.widget.ViewPager
import com.vallelix.module.data.model.domain.HasTaskModel.Type.INDIVIDUAL
import com.vallelix.module.data.model.domain.HasTaskModel.Type.SHARED
import com.vallelix.storage.repository.featuretoggle.CombinedToggles
import nl.vallelix.flexjet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class TasksScreenTest : AppTestCase() {
    private fun seed() = server.run {
        createTaskAs("user-2", "user-1", "Pending", INDIVIDUAL)
        // Done is completed by user-1, its assignee. Pending is created first, which the ticking
        // test reads back as task-1.
        setStatusAs("user-1", createTaskAs("user-2", "user-1", "Done", INDIVIDUAL).eid, true)
        createTaskAs("user-1", "user-3", "Given", INDIVIDUAL)
    }

    private fun checkBox(title: String, position: Int) = views(page(position))
        .first { it.id == R.id.taskTitleTextView && shown(title, it) != null }
        .let { (it.parent as android.view.View).findViewById<CheckBox>(R.id.taskCompletedCheckBox) }

    @Test
    fun listsHideCompletedTasksUntilTheyAreShown() {
        seed()
        start()
        waitUntil { titles(0) == listOf("Pending") && titles(1) == listOf("Given") }
        click("Options", page(0))
        click("Show completed tasks", dialogRoot())
        waitUntil { titles(0) == listOf("Pending", "Done") }
        click("Options", page(0))
        click("Hide completed tasks", dialogRoot())
        waitUntil { titles(0) == listOf("Pending") }
    }

    @Test
    fun tickingATaskCompletesItAndAFailureIsShown() {
        seed()
        start()
        waitUntil { titles(0) == listOf("Pending") }
        checkBox("Pending", 0).performClick()
        waitUntil { titles(0).isEmpty() }
        assertTrue(server.getTask("", "task-1").blockingGet().isCompleted)
        val given = checkBox("Given", 1)
        given.performClick()
        // The task was given to someone else, so the server refuses the change. The error is shown
        // and the box unticks.
        waitUntil { shown("Something went wrong: Only an assignee can change a task's status") != null && !given.isChecked }
    }

    @Test
    fun twoTasksTickedBeforeTheFirstIsSavedAreBothCompleted() {
        server.createTaskAs("user-2", "user-1", "First", INDIVIDUAL)
        server.createTaskAs("user-2", "user-1", "Second", INDIVIDUAL)
        start()
        waitUntil { titles(0) == listOf("First", "Second") }
        // The server answers neither until both are ticked.
        synchronized(server) {
            checkBox("First", 0).performClick()
            checkBox("Second", 0).performClick()
        }
        // Neither tick is lost, even though both were made before any answer came.
        waitUntil { titles(0).isEmpty() }
        assertTrue(server.getMyTasks("").blockingGet().all { it.isCompleted })
    }

    @Test
    fun eventsFromAnotherUserReachTheLists() {
        val shared = server.createTaskAs("user-2", "group-1", "Shared", SHARED)
        val pending = server.createTaskAs("user-2", "user-1", "Pending", INDIVIDUAL)
        start()
        waitUntil { titles(0) == listOf("Shared", "Pending") }
        server.createTaskAs("user-3", "user-1", "New", INDIVIDUAL)
        // A new incoming task is not added straight away. A banner offers it, and View loads it.
        waitUntil { shown("New tasks are available") != null }
        click("View")
        waitUntil { titles(0) == listOf("Shared", "Pending", "New") }
        server.deleteTaskAs("user-2", pending.eid)
        // Deletions are applied without a banner.
        waitUntil { titles(0) == listOf("Shared", "New") }
        server.setStatusAs("user-2", shared.eid, true)
        // Once completed, the shared task leaves the list, because completed tasks are hidden.
        waitUntil { titles(0) == listOf("New") }
    }

    @Test
    fun theFeedbackRowOpensTheForm() {
        // The feedback row appears only with both toggles on.
        server.featureToggles = CombinedToggles(taskManagementFeedback = true, taskManagementV2 = true)
        start()
        click("Tell us what you think of tasks", page(0))
        assertEquals("https://forms.vallelix.nl/r/i68TqzlG", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun eachTabShownIsLogged() {
        start()
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        // Each tab shown logs once under the Analytics tag: the first on start and the second
        // after the switch.
        assertEquals(listOf("[TM] My tasks", "[TM] Other tasks"), ShadowLog.getLogsForTag("Analytics").map { it.msg })
    }
}
