/*
 * Serves a view pager's pages from a delegate: the page count, each page's fragment and each
 * page's title come from getCount, createFragment and getName. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package com.vallelix.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pages whose count, fragments and titles come from the delegate. */
class ViewPagerAdapter(fragmentManager: FragmentManager, private val delegate: ViewPagerDelegate) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    interface ViewPagerDelegate {
        fun getCount(): Int

        fun createFragment(position: Int): Fragment

        fun getName(position: Int): String
    }

    override fun getCount() = delegate.getCount()

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
     * createFragment must return a new instance each time.
     */
    override fun getItem(position: Int) = delegate.createFragment(position)

    override fun getPageTitle(position: Int) = delegate.getName(position)
}
