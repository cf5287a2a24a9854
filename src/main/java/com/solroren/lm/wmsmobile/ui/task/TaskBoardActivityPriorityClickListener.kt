/*
 * Handles a priority chosen in the activity's priority bottom sheet, in either filter mode or
 * new-task mode depending on isFilter. In filter mode it stores the priority id and name on the
 * activity and fills the filter field. In new-task mode it sets the label, stores sendTaskPriority
 * and recolours the priority icon. Both paths close bottomPriorityDialog.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskPriority

class TaskBoardActivityPriorityClickListener(private val isFilter: Boolean,private val rootView: View,private val activity: TaskBoardActivity) : TaskPriorityAdapter.OnItemClickListener {
    override fun onClickItem(view: View, item: TaskPriority, position: Int) {
        if(isFilter){
            rootView.findViewById<EditText>(R.id.etPriorityFilter).setText(item.priorityName)
            activity.filterPriorityId = item.priorityId
            activity.filterPriorityName = item.priorityName
            // This call comes after the filter priority is stored on the activity, so it sees the
            // new value.
            activity.checkFilterRemove(rootView)
        }else{
            rootView.findViewById<TextView>(R.id.tvPriority).text = item.priorityName
            activity.sendTaskPriority = item.priorityId
            // Ids 1, 2 and 3 map to the high, medium and low backgrounds, while 4 and any other id
            // get grey; for example, priorityId 2 gives bg_status_medium.
            when(item.priorityId){
                1 -> rootView.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(R.drawable.bg_status_high)
                2 -> rootView.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(R.drawable.bg_status_medium)
                3 -> rootView.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(R.drawable.bg_status_low)
                4 -> rootView.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(R.drawable.bg_status_atd_grey)
                else -> rootView.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(R.drawable.bg_status_atd_grey)
            }
        }
        // The dialog is dismissed in both modes, and the filter path never changes the icon.
        activity.bottomPriorityDialog.dismiss()
    }
}
