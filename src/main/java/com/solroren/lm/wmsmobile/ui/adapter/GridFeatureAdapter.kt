/*
 * Supplies a grid with one view per Feature: getView inflates row_feature, writes the feature
 * name, picks an icon by featNum, shows or hides the notification badge and sends a tap on the row
 * to mClickListener. The feature list and context come in through the constructor and sit in
 * mutable properties, so count, item and id all read the same featList, and the position doubles
 * as the item id. setOnItemClickListener has to run before any row is tapped, because the click
 * handler reads a lateinit listener that is only set there.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature

class GridFeatureAdapter(context: Context, featList : ArrayList<Feature>)  : BaseAdapter(){
    /**
     * The empty list made here is replaced in init by the constructor's list. That assignment
     * stores the caller's list object itself, so later edits to it show up on the next getCount or
     * getView.
     */
    var featList = ArrayList<Feature>()
    /**
     * Declared nullable, but getView unwraps it with !!, so it must hold a context whenever rows
     * are built.
     */
    var context: Context?
    //Syarat dipanggil ke fragment
    lateinit var mClickListener: OnItemClickListener
    init {
        this.featList = featList
        this.context = context
    }

    override fun getCount(): Int {
        return featList.size
    }

    override fun getItem(position: Int): Any {
        return featList[position]
    }

    /**
     * The id is the position itself, so position 4 gets id 4. Ids follow places in the list, not
     * particular features.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val selectedFeat = featList[position]
        // The !! throws a NullPointerException if context has been set to null.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new row is inflated on every call, whether or not a convertView is passed in. It is
        // inflated with no parent, so the root's layout parameters from the XML are not applied.
        val gridMenuRow = inflater.inflate(R.layout.row_feature, null)
        // These lateinit locals are assigned only inside the when branches. A featNum with no
        // branch, such as 10, 11 or any number above 18, leaves them untouched, and the row keeps
        // whatever image and background the layout gives it.
        lateinit var ivBackground: ImageView
        lateinit var backgroundColour: RelativeLayout
        val featName: TextView = gridMenuRow.findViewById(R.id.featName)
        featName.text = selectedFeat.featName
        // Each featNum picks its own icon and all of them get the same circle background. For
        // example, featNum 3 shows ic_claim, and featNum 12 shows ic_approval.
        when(selectedFeat.featNum){
            0-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_exceptional)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            1-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_leave)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            2-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_overtime)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            3-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_claim)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            4-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_announcement)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            5-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_visit_request)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            6-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_com_document)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            7-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_work_shift)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            8-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_calendar)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            9-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_team)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            12-> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_approval) // Approval Section
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            13 -> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_attendance_record)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            14 -> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_task_management)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            15 -> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_blog)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            16 -> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_ovt_requisition)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            17 -> {
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_bussiness_trip)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
            }
            18->{
                ivBackground = gridMenuRow.findViewById(R.id.featBackground)
                ivBackground.setBackgroundResource(R.drawable.ic_goals)
                backgroundColour = gridMenuRow.findViewById(R.id.featBackgroundColor)
                backgroundColour.setBackgroundResource(R.drawable.bg_circle)
                // These are raw pixel values, not dp, so the icon's size on screen changes with
                // the device's density. Only featNum 18 resizes its icon.
                ivBackground.layoutParams.height = 100
                ivBackground.layoutParams.width = 100
            }

        }

        val totalnotifWrapper = gridMenuRow.findViewById<LinearLayout>(R.id.totalNotifWrapper)
        val totalNotif = gridMenuRow.findViewById<TextView>(R.id.totalNotif)
        // A non-empty featNotif is shown in the badge. Any other value hides the whole wrapper
        // with GONE, so it takes up no space in the row.
        if(selectedFeat.featNotif != ""){
            totalNotif.text = selectedFeat.featNotif
            totalnotifWrapper.visibility = View.VISIBLE
        }else{
            totalNotif.text = selectedFeat.featNotif
            totalnotifWrapper.visibility = View.GONE
        }

        // The lambda holds on to this row's selectedFeat, so a tap reports the feature the row was
        // built for. If the listener was never set, the lateinit read throws
        // UninitializedPropertyAccessException.
        gridMenuRow.setOnClickListener{
            mClickListener.onClickItem(gridMenuRow,selectedFeat)
        }

        return gridMenuRow
    }

    // Define the listener interface
    interface OnItemClickListener {
        /**
         * Receives the tapped row view and the Feature bound to it.
         */
        fun onClickItem(v: View, item: Feature)
    }

    // Define the method that allows the parent activity or fragment to define the listener
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }
}
