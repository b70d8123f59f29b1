/*
 * Paints a tab layout in the network's toolbar colour: the indicator and the selected tab's text
 * take it, and unselected tab text is grey.
 */
package com.vallelix.util

import android.graphics.Color
import com.google.android.material.tabs.TabLayout

object NetworkColorUtils {
    fun updateTabLayoutColors(tabLayout: TabLayout) {
        val color = NetworkColors.getInstance().toolbarBgColor
        tabLayout.setSelectedTabIndicatorColor(color)
        tabLayout.setTabTextColors(Color.GRAY, color)
    }
}
