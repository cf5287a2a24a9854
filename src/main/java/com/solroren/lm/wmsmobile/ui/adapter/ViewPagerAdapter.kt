/*
 * Serves a list of fragments and titles to a ViewPager, returning the same stored fragment
 * instance for each page index.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()
    /**
     * Fragment and title go into parallel lists at the same index, so getItem and getPageTitle for
     * one position describe the same page.
     */
    fun addFragment(fragment: Fragment, title: String, bundle: Bundle) {
        fragment.arguments = bundle
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

}
