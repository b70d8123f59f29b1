/*
 * Base for the Robolectric UI tests. start builds and resumes MainActivity through an
 * ActivityController, and every other helper reads or drives that live activity through its view
 * tree and fragment managers. Because the app works in the background, helpers either drain the
 * main looper with idle or poll with waitUntil, which mixes looper time, real sleeps and a check.
 * start must run before any helper that reads activity, since activity and controller are
 * lateinit. Text lookups match the first shown view in depth-first order, so a text that appears
 * twice always resolves to the earlier view.
 */
package com.vallelix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import android.app.Activity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import com.vallelix.ui.activities.MainActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import nl.vallelix.flexjet.R

/** Starts the app as Android would and drives it through its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestCase {
    val app: VallelixApplication
        get() = RuntimeEnvironment.getApplication() as VallelixApplication
    /**
     * Looked up from the application's component on every access, so a test and the app it starts
     * share the same stub.
     */
    val server
        get() = app.component.stubServer()
    lateinit var activity: MainActivity
    /**
     * Kept so that recreate rebuilds the same activity. Calling recreate before start throws,
     * because the field is lateinit.
     */
    private lateinit var controller: ActivityController<MainActivity>

    fun start(): MainActivity {
        // FileProvider keeps its roots for the whole process, but each test has its own data directory.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        return activity
    }

    /** Makes the activity again, as a rotation does. */
    fun recreate() {
        activity = controller.recreate().get()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while the app's background work finishes, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // 400 rounds of 10 ms of looper time plus a 10 ms real sleep give about 4 s of wall time
        // and 4 s of virtual time before the test fails.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // An exception thrown by the check, such as from a view or lateinit that does not
            // exist yet, counts as not met rather than failing the test.
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(10)
        }
        throw AssertionError("Condition not met")
    }

    /**
     * The primary navigation fragment of the navHost's child manager. The !! throws if nothing is
     * primary yet, which waitUntil treats as not met.
     */
    val currentFragment: Fragment
        get() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    /**
     * Depth-first preorder: the root comes first, then each child's subtree in child order.
     */
    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Only views with isShown are considered, and the whole text must equal the argument exactly.
     */
    fun shown(text: String, root: View = activity.window.decorView): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    fun click(text: String, root: View = activity.window.decorView) {
        waitUntil { shown(text, root) != null }
        val view = shown(text, root)!!
        // Climbs from the matched text through its parents to the first view with a click
        // listener, so a label inside a clickable row clicks the row. It throws if no ancestor has
        // a listener.
        generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * fragments lists each parent before its children, so this takes the last showing dialog in
     * that order, normally the one opened most recently.
     */
    fun dialogRoot(): View = fragments(activity.supportFragmentManager).filterIsInstance<DialogFragment>()
        .last { it.dialog?.isShowing == true }.dialog!!.window!!.decorView

    /** The view of the Tasks screen's page: 0 is my tasks, 1 the tasks I gave others. */
    fun page(position: Int): View =
        currentFragment.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")!!.requireView()

    /**
     * Titles in view order, which follows the list's order on that page.
     */
    fun titles(position: Int) = views(page(position)).filter { it.id == R.id.taskTitleTextView }.map { (it as TextView).text.toString() }

    /** Picks a row of the recipient screen that the current screen started, and hands its result back. */
    fun pick(row: String): List<String> {
        // Takes and removes the activity started for result. A second pick therefore sees the next
        // start, not the same one.
        val started = shadowOf(activity).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(started.intent.component!!.className) as Class<Activity>
        // The picker is built from the same intent, apart from the main controller, so it reads
        // the extras the screen passed.
        val picker = Robolectric.buildActivity(screen, started.intent).setup().get()
        val root = picker.window.decorView
        waitUntil { shown(row, root) != null }
        // Captured before the click, so the returned list holds every text in the picker, shown or
        // not.
        val rows = views(root).filterIsInstance<TextView>().map { it.text.toString() }
        click(row, root)
        // Passes the picker's result code and intent back to the main activity, as if the picker
        // had finished.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        return rows
    }
}
