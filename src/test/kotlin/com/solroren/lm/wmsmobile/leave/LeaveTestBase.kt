package com.solroren.lm.wmsmobile.leave

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import android.Manifest
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * The leave tests' base: a device whose user already granted the permissions the login screen asks
 * for (so the login goes straight on), and finders and taps for tabs, lists and rows.
 */
abstract class LeaveTestBase : BackendTestBase() {

    fun <T : Fragment> tab(activity: FragmentActivity, cls: Class<T>): T =
        activity.supportFragmentManager.fragments.filterIsInstance(cls).first()

    /** The tab the user swipes to: the lists load when their tab first shows. */
    fun showTab(activity: android.app.Activity, position: Int) {
        activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = position
    }

    /** The user looks before tapping: approval rows drop taps within 300 ms of the list's creation or the last tap. */
    fun aMomentLater() {
        Thread.sleep(350)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
    }

    fun list(fragment: Fragment, id: Int = R.id.recyclerView): RecyclerView =
        fragment.requireView().findViewById(id)

    fun count(list: RecyclerView): Int = list.adapter?.itemCount ?: 0

    /** The row at the position, laid out (the list is measured to the screen first). */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** The last dialog still showing that holds the view. */
    fun dialogWith(id: Int): android.app.Dialog =
        org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    /** A day picked on a CalendarView, as the user's tap reports it to the view's listener. */
    fun pick(calendar: android.widget.CalendarView, date: java.time.LocalDate) {
        val delegate = android.widget.CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        var cls: Class<*>? = delegate.javaClass
        while (cls != null && cls.declaredFields.none { it.name == "mOnDateChangeListener" }) cls = cls.superclass
        val listener = cls!!.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }
            .get(delegate) as android.widget.CalendarView.OnDateChangeListener
        listener.onSelectedDayChange(calendar, date.year, date.monthValue - 1, date.dayOfMonth)
    }
}
