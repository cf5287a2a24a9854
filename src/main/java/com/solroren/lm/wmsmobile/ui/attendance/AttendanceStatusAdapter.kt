/*
 * Supplies a GridView with one coloured label for each StatusDay, choosing the look by status
 * code. AR is green; EL, LC and NAR are orange; PL and PH are pink with red text; any other code
 * is red. getView inflates a fresh row on every call and ignores convertView, so each label starts
 * from the layout defaults. The position is also used as the item id.
 */
package com.solroren.lm.wmsmobile.ui.attendance

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.StatusDay
import java.util.ArrayList

class AttendanceStatusAdapter(context: Context, statusList: ArrayList<StatusDay>) : BaseAdapter(){

    var statusList = ArrayList<StatusDay>()
    /**
     * Set only in init. getView dereferences it with !!.
     */
    var context: Context? = null

    init {
        this.context = context
        this.statusList = statusList
    }

    override fun getCount(): Int {
        return statusList.size
    }

    override fun getItem(position: Int): Any {
        return statusList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val status = statusList[position]
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null parent means the root's layout_* attributes in row_status_atd are
        // not applied.
        val view = inflater.inflate(R.layout.row_status_atd, null)
        view.findViewById<TextView>(R.id.status_atd).text = status.statusName
        // Codes match only by exact, case-sensitive string equality. Anything else falls to the
        // red branch.
        when (status.statusName) {
            "AR" -> {
                view.findViewById<TextView>(R.id.status_atd).setBackgroundResource(R.drawable.bg_status_atd_green)
            }
            "EL", "LC", "NAR" -> {
                view.findViewById<TextView>(R.id.status_atd).setBackgroundResource(R.drawable.bg_status_atd_orange)
            }
            "PL", "PH" -> {
                view.findViewById<TextView>(R.id.status_atd).setBackgroundResource(com.solroren.lm.wmsmobile.R.drawable.bg_status_atd_pink)
                // Only this branch changes the text colour. The others keep the layout default,
                // because each view is freshly inflated.
                view.findViewById<TextView>(R.id.status_atd).setTextColor(Color.parseColor("#ff4444"))
            }
            else -> {
                view.findViewById<TextView>(R.id.status_atd).setBackgroundResource(R.drawable.bg_status_atd_red)
            }
        }
        return view
    }


}
