package com.solroren.lm.wmsmobile.features

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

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
}
