// What kotlin-android-extensions would generate for fragment_tasks: its views, found in the fragment's view.
package kotlinx.android.synthetic.main.fragment_tasks

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.vallelix.ui.view.FabView
import nl.vallelix.flexjet.R

/**
 * Looked up on every read: it throws when the fragment has no view, and the lookup result is cast
 * to the declared type.
 */
val Fragment.tabLayout: TabLayout
    get() = requireView().findViewById(R.id.tabLayout)

/**
 * Uses the same lookup as tabLayout.
 */
val Fragment.viewPager: ViewPager
    get() = requireView().findViewById(R.id.viewPager)

/**
 * Uses the same lookup as tabLayout.
 */
val Fragment.createTaskFab: FabView
    get() = requireView().findViewById(R.id.createTaskFab)
