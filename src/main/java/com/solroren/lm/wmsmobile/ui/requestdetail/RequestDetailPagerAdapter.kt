/*
 * Holds ready-made fragments for a ViewPager2, with a parallel list of numeric ids kept at the
 * same positions. Each add or addIndex call takes a fresh id from a counter, stores it with the
 * fragment and refreshes the whole pager.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class RequestDetailPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    private val mFragments: ArrayList<Fragment> = ArrayList()
    private var mFragmentIDs: ArrayList<Int> = ArrayList()
    private var idGen = 0

    fun add(fragment: Fragment) {
        idGen++
        mFragmentIDs.add(idGen)
        mFragments.add(fragment)
        notifyDataSetChanged()
    }

    fun addIndex(index: Int, fragment: Fragment) {
        idGen++
        mFragmentIDs.add(index, idGen)
        mFragments.add(index, fragment)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mFragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getItemId(position: Int): Long {
        return mFragmentIDs[position].toLong()
    }

    /**
     * Returning the stored ids here and in getItemId lets FragmentStateAdapter match existing
     * pages by id after an insertion shifts their positions.
     */
    override fun containsItem(itemId: Long): Boolean {
        return mFragmentIDs.contains(itemId.toInt())
    }
}
