package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivitiesResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionCountResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetRoomIdResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.wang.avi.AVLoadingIndicatorView
import com.woxthebox.draglistview.BoardView
import java.util.Locale

// Task board screen: applies activity, discussion, member and project
// responses to the board, list and calendar views.
class TaskBoardActivity : AppCompatActivity(),
    TaskContract.View, OnStartDragListener {

    private var projectId: String? = null
    private var projectCusId: Int? = null
    private var projectOwnerName: String? = null
    private var projectOwnerId: Int? = null
    internal var theFilterAssignId: Int? = null
    private var theFilterAssignName: String? = null
    private var theFilterAssignImage: String? = null
    private var members: ArrayList<TaskMember> = arrayListOf()
    private var membersTemp: ArrayList<TaskMember> = arrayListOf()
    private var projectImageName: String? = null
    private var adapterTaskDetail: TaskDetailAdapter = TaskDetailAdapter(this)
    private var adapterExpandTask: TaskExpandableAdapter = TaskExpandableAdapter(this, this)
    private var tempListView: View? = null
    private var tempAdapterList: TaskExpandableItemAdapter? = null
    private var currColumnName: String? = null
    private var currColumnId: Int? = null
    private var summaryAll: Int? = null
    private var summaryIncomplete: Int? = null
    private var summaryOverdue: Int? = null
    private var summaryComplete: Int? = null
    private var boards: ArrayList<TaskBoard> = arrayListOf()
    private var calendarItems: ArrayList<TaskItem> = arrayListOf()
    private var isCalendarView: Boolean = false
    /**
     * These send* fields hold the last non-empty project values received.
     */
    private var sendPrivacy = ""
    private var sendProjectName = ""
    private var sendProjectCover = ""
    private var sendProjectDesc = ""
    private var sendProjectDueDate = ""
    private var isEndAdd: String = ""
    /**
     * This is true when another page may be requested. It is reset to true after each successful
     * page.
     */
    private var fetchScroll: Boolean = true
    private var collaborators: ArrayList<Collaborator> = arrayListOf()
    private var tags: ArrayList<Tag> = arrayListOf()
    private var roomId: String? = null
    internal var mBoardView: BoardView? = null

    override fun resolveGetRoomId(response: GetRoomIdResponse) {
        // On a non-200 response, any earlier roomId is kept.
        if (response.response_code == 200) {
            roomId = response.data
        }
    }

    override fun resolveGetProjectDetail(response: GetProjectDetailResponse, status: String) {
        // The progress indicator is dismissed before branching, so error responses also hide it.
        dismissProgress()
        when (response.response_code) {
            200 -> {
                projectOwnerName = response.data.created_by_name
                projectOwnerId = response.data.created_by
                projectCusId = response.data.cus_id
                projectImageName = response.data.image_name

                summaryAll = response.total_all
                summaryComplete = response.total_complete
                summaryIncomplete = response.total_incomplete
                summaryOverdue = response.total_overdue

                // Empty text fields in the response leave the earlier send* values in place. The
                // same rule applies to description, privacy and image below.
                if (response.data.title.isNotEmpty()) {
                    sendProjectName = response.data.title
                    // This is the activity title. When it is blank, the initial is taken from
                    // whatever the project name view already shows.
                    if (title != "" && title != null) {
                        findViewById<TextView>(R.id.textProjectName).text = sendProjectName
                        findViewById<TextView>(R.id.noImageText).text =
                            sendProjectName?.take(1)?.uppercase(Locale.getDefault())
                    } else {
                        findViewById<TextView>(R.id.noImageText).text =
                            findViewById<TextView>(R.id.textProjectName).text.take(1).toString()
                                .uppercase(Locale.getDefault())
                    }
                }
                if (response.data.description.isNotEmpty()) {
                    sendProjectDesc = response.data.description
                }
                // A null due date keeps the previously stored one.
                response.data.due_date?.let {
                    sendProjectDueDate = response.data.due_date.toString()
                }
                if (response.data.privacy.isNotEmpty()) {
                    sendPrivacy = response.data.privacy
                }
                if (response.data.image.isNotEmpty()) {
                    sendProjectCover = response.data.image
                    initImageHeader()
                }
                // Color.parseColor throws IllegalArgumentException on a malformed string. An empty
                // color falls back to a fixed default.
                if (response.data.color != "") {
                    findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor(response.data.color))
                } else {
                    findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor("#F9A825"))
                }
                // An empty member list in the response keeps the previous members rather than
                // clearing them.
                if (response.data.members.isNotEmpty()) {
                    members.clear()

                    // Admins are placed first, then everyone else. Each group is sorted by its own
                    // comparator, and only when it has more than one entry.
                    val listTemp1 = arrayListOf<TaskMember>()
                    val listTemp2 = arrayListOf<TaskMember>()
                    response.data.members.forEach {
                        if(it.type == "ADMIN"){
                            listTemp1.add(TaskMember(it.account_id, it.u_name, "", it.u_image, it.type, false, it.account_id == response.data.created_by, true))
                        }else{
                            listTemp2.add(TaskMember(it.account_id, it.u_name, "", it.u_image, it.type, false, it.account_id == response.data.created_by, true))
                        }
                        // Matching uses the account id as a string against the stored account. The
                        // matching member's role is saved, and the assignee filter defaults to
                        // that member.
                        PrefsHelperB.getAccountId()?.let {accountId ->
                            if(it.account_id.toString() == accountId){
                                PrefsHelperB.setTaskProjectRoleTemp(it.type)
                                theFilterAssignId  = it.account_id
                                theFilterAssignName = it.u_name
                                theFilterAssignImage = it.u_image
                            }
                        }
                    }

                    if (listTemp1.isNotEmpty()) {
                        if (listTemp1.size > 1) {
                            listTemp1.sortWith(ComparatorSortBy1())
                        }
                        listTemp1.forEach {
                            members.add(it)
                        }
                    }

                    if (listTemp2.isNotEmpty()) {
                        if (listTemp2.size > 1) {
                            listTemp2.sortWith(ComparatorSortBy2())
                        }
                        listTemp2.forEach {
                            members.add(it)
                        }
                    }
                }
                // With no columns, boards keeps its old contents. setList and resetBoard below
                // still run and redraw them.
                if (response.data.column.isNotEmpty()) {
                    boards.clear()
                    // Calendar view flattens every column's activities into one list with
                    // isListView false. Board view builds one TaskBoard per column.
                    if (isCalendarView) {
                        calendarItems.clear()
                        response.data.column.forEach { column ->
                            column.activity.forEach {
                                // projectCusId was set from this same response above. projectId
                                // must be non-null and numeric, or the !! or toInt() throws.
                                calendarItems.add(
                                    TaskItem(
                                        it.code,
                                        it.id,
                                        it.title,
                                        it.complete,
                                        it.due_date,
                                        it.start_date,
                                        it.priority,
                                        it.description,
                                        it.assignee_photo,
                                        it.assignee_name,
                                        it.assignee,
                                        projectCusId!!,
                                        projectId!!.toInt(),
                                        it.project_name,
                                        column.id,
                                        column.title,
                                        it.total_comment,
                                        it.total_file,
                                        members.sortedWith(TaskBoardActivityComparator4()),
                                        null,
                                        it.childs?.size,
                                        it.tags.size,
                                        it.collaborators?.size,
                                        false,
                                        false,
                                        it.created_at
                                    )
                                )
                            }
                        }
                        setCalendarPerDate()
                    } else {
                        response.data.column.forEach { column ->
                            val listItems = arrayListOf<TaskItem>()
                            // A column with no activities still gets a TaskBoard, with an empty
                            // item list.
                            if (!column.activity.isNullOrEmpty()) {
                                column.activity.forEach {
                                    listItems.add(
                                        TaskItem(
                                            it.code,
                                            it.id,
                                            it.title,
                                            it.complete,
                                            it.due_date,
                                            it.start_date,
                                            it.priority,
                                            it.description,
                                            it.assignee_photo,
                                            it.assignee_name,
                                            it.assignee,
                                            projectCusId!!,
                                            projectId!!.toInt(),
                                            it.project_name,
                                            column.id,
                                            column.title,
                                            it.total_comment,
                                            it.total_file,
                                            members.sortedWith(TaskBoardActivityComparator5()),
                                            null,
                                            it.childs?.size,
                                            it.tags.size,
                                            it.collaborators?.size,
                                            false,
                                            true,
                                            it.created_at
                                        )
                                    )
                                }
                            }
                            // total_activity comes from the server count, so it can exceed the
                            // number of items loaded so far.
                            boards.add(
                                TaskBoard(
                                    column.id,
                                    column.title,
                                    listItems,
                                    10,
                                    column.total_activity,
                                    false
                                )
                            )
                        }
                    }
                }
                adapterExpandTask.setList(boards)
                findViewById<AVLoadingIndicatorView>(R.id.load_data_task).visibility = View.GONE

                resetBoard()

                // The end-of-add marker is reset after every successful full load.
                isEndAdd = ""
                getSuggestionTag()
            }
            400 -> {
                // A 400 shows the detailed message; other codes show "code: message".
                showOK(response.message_detail, "error_400")
            }
            else -> {
                showOK("${response.response_code}: ${response.message}", "error")
            }
        }
    }

    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (response.response_code == 200) {
            if (response.data.isNotEmpty()) {
                // The list is replaced only when data is non-empty. Employees get an empty type
                // and all flags false.
                membersTemp.clear()
                response.data.forEach {
                    membersTemp.add(
                        TaskMember(
                            it.account_id,
                            it.u_name,
                            "",
                            it.u_image,
                            "",
                            false,
                            false,
                            false
                        )
                    )
                }
            }
        }
    }

    override fun resolveGetActivities(response: GetActivitiesResponse, column: Int) {
        if (response.response_code == 200) {

            // The new-task loader is hidden on both success and failure.
            findViewById<RelativeLayout>(R.id.load_new_task).visibility = View.GONE
            if (response.data.isNotEmpty()) {
                response.data.forEach {
                    // Every fetched item is tagged with currColumnId and currColumnName rather
                    // than a column from the response. Both must be set before this callback, or
                    // the !! throws.
                    TaskItem(
                        it.code,
                        it.id,
                        it.title,
                        it.complete,
                        it.due_date,
                        it.start_date,
                        it.priority,
                        it.description,
                        it.assignee_photo,
                        it.assignee_name,
                        it.assignee,
                        projectCusId!!,
                        projectId!!.toInt(),
                        it.project_name,
                        currColumnId!!,
                        currColumnName!!,
                        it.total_comment,
                        it.total_file,
                        members.sortedWith(TaskBoardActivityComparator3()),
                        null,
                        it.childs?.size,
                        it.tags?.size,
                        it.collaborators?.size,
                        isSelected = false,
                        isListView = true,
                        created_at = it.created_at
                    ).apply {
                        // The column argument indexes both boards and the BoardView adapters, so
                        // it must be a position in the current board list. Each item goes into
                        // both lists so that they stay the same length.
                        boards.get(column).boardItem.add(this)
                        if(mBoardView != null){
                            // The BoardView may not have built an adapter for this column yet. In
                            // that case only the backing board list receives the item.
                            if(mBoardView!!.getAdapter(column) != null){
                                if(mBoardView!!.getAdapter(column).itemList != null){
                                    mBoardView!!.getAdapter(column).itemList.add(this)
                                }
                            }
                        }
                        adapterTaskDetail.updateList(this)

                        adapterTaskDetail.notifyItemChanged(adapterTaskDetail.itemCount)

                        adapterExpandTask.updateListItem(
                            getTempListView(),
                            getTempAdapterList(),
                            this
                        )
                    }
                }
                // The loading row is dismissed once, after all items are appended, not per item.
                adapterExpandTask.dismissLoad(tempListView, tempAdapterList)

            }
            if(mBoardView != null){
                // One full refresh of the column follows all the individual appends.
                mBoardView!!.getAdapter(column)?.notifyDataSetChanged()
            }
            // This is set back to true only on success, so a failed page leaves the flag as it
            // was.
            fetchScroll = true
        } else {
            findViewById<RelativeLayout>(R.id.load_new_task).visibility = View.GONE
            // A failure with a null message closes the loader without any dialog.
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

    override fun resolveGetDiscussionCount(response: GetDiscussionCountResponse) {
        if (response.response_code == 200) {
            // A count of zero or less hides the badge instead of showing "0".
            if (response.data > 0) {
                findViewById<TextView>(R.id.discussionCount).text = response.data.toString()
                findViewById<LinearLayout>(R.id.discussionSign).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.discussionSign).visibility = View.GONE
            }
        } else {
            showOK("${response.response_code}: ${response.message}", "error")
        }
    }
}
