/*
 * Starts the app and checks that it opens on the Tasks screen with exactly two tabs, in this
 * order.
 */
package com.vallelix

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import nl.vallelix.flexjet.R

class StartTest : AppTestCase() {
    @Test
    fun startOpensTheTasksScreenWithBothTabs() {
        start()
        waitUntil { activity.supportActionBar?.title == "Tasks" }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("My tasks", "Other tasks"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
