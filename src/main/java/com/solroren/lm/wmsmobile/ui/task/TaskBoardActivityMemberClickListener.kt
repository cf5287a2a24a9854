/*
 * Handles a member chosen in the activity's member bottom sheet, which is used both for filtering
 * and for building a new task. The isFilter flag picks the mode. In filter mode the choice is
 * written to the filter field and the activity's filter state, and the my-task highlight is
 * updated. Otherwise it fills the assignee label and the sendTaskMember fields, then refreshes the
 * assignee image. Both paths close bottomMemberDialog.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember

class TaskBoardActivityMemberClickListener(
    private val isFilter: Boolean,
    private val rootView: View,
    private val activity: TaskBoardActivity,

    ) : TaskMemberAdapter.OnItemClickListener {

    override fun onClickItem(view: View, item: TaskMember, position: Int) {
        if (isFilter) {
            rootView.findViewById<EditText>(R.id.etAssignFilter).setText(item.memberName)
            activity.filterAssignId = item.memberId
            activity.filterAssignName = item.memberName
            // This call comes after filterAssignId and filterAssignName are stored, so it sees the
            // new selection.
            activity.checkFilterRemove(rootView)
            // For example, picking the member whose id equals theFilterAssignId sets isMyTask and
            // the red background, and any other member clears both.
            if(activity.filterAssignId == activity.theFilterAssignId){
                activity.isMyTask = true
                activity.findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.bg_status_atd_red)
            }else{
                activity.isMyTask = false
                activity.findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
            }
        } else {
            rootView.findViewById<TextView>(R.id.tvAssign).text = item.memberName
            activity.sendTaskMember = item.memberId
            activity.sendTaskMemberName = item.memberName
            activity.sendTaskMemberPhoto = item.memberPhoto
            // This runs only after sendTaskMemberPhoto is assigned, so the image step gets the new
            // member's photo.
            activity.setImageAddTask(rootView)
        }
        // The dialog is dismissed in both modes.
        activity.bottomMemberDialog.dismiss()
    }

    /**
     * Clicks on the more control are ignored.
     */
    override fun onClickMore(view: View, item: TaskMember, position: Int) {

    }

}
