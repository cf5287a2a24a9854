package com.solroren.lm.wmsmobile.features

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate

/** Reading and tapping the rows of a list screen the way a user sees them. */
object Rows {

    fun count(list: RecyclerView?): Int = list?.adapter?.itemCount ?: 0

    /** Lays the list out on a tall screen so its first rows are bound, and returns row [position]. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View): String {
        val out = StringBuilder()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && !v.text.isNullOrBlank()) out.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out.toString()
    }

    fun texts(list: RecyclerView): List<String> = (0 until count(list)).map { text(row(list, it)) }

    /** A finger's tap on a row, as a list with a RecyclerItemClickListener reads it. */
    fun tapRow(list: RecyclerView, position: Int) {
        val view = row(list, position)
        val x = view.left + view.width / 2f
        val y = view.top + view.height / 2f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A day picked on a CalendarView, as the user's tap reports it to the view's listener. */
    fun pick(calendar: CalendarView, date: LocalDate) {
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        var cls: Class<*>? = delegate.javaClass
        while (cls != null && cls.declaredFields.none { it.name == "mOnDateChangeListener" }) cls = cls.superclass
        val listener = cls!!.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }
            .get(delegate) as CalendarView.OnDateChangeListener
        listener.onSelectedDayChange(calendar, date.year, date.monthValue - 1, date.dayOfMonth)
    }
}
