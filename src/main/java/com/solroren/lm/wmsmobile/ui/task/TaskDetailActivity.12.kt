package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Column
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivityDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetMembersResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.util.ArrayList

class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private var afterAddComment = false
    private var afterAddFile = false

    private var position : Int? = null
    private var projectId : Int?= null
    private var assignedId: Int? = null
    private var columnId: Int? = null

    private var members = ArrayList<TaskMember>()
    private var collaborators = ArrayList<Collaborator>()

    private var comments = ArrayList<TaskComment>()
    private var commentAdapter = TaskCommentAdapter()

    private var historiesBefore = ArrayList<TaskComment>()
    private var histories = ArrayList<TaskComment>()
    private var historyAdapter = TaskCommentAdapter()

    private var files = ArrayList<AttachmentAnnouncement>()
    private var columns = ArrayList<Column>()
    private var columnName: String? = null

    private var attchAdapter = TaskAttchAdapter2()

    private var projectList = ArrayList<DataProject>()

    private var tags = ArrayList<Tag>()

    private var isMovedCount:Int = 0

    private var subtasks = ArrayList<DataActivity>()

    private var suggestionTags = ArrayList<Tag>()

    /**
     * Used until a response with a start time supplies a duration.
     */
    private var durationTask = "0:00:00"
    private var currentStatusTask = "ON"

    override fun resolveGetActivityDetail(response: GetActivityDetailResponse) {
        if (response.response_code == 200) {
            // Only position 9999 also fills the header fields (title, status, priority, assignee,
            // dates, description, column and project name) from this response; null or any other
            // value stores just the ids.
            if(position == null || position != 9999){   //req detail
                projectId = response.task_id
                columnId = response.data.column_id
                assignedId = response.data.assignee
            }else{ //unassign
                projectId = response.task_id
                columnId = response.data.column_id
                assignedId = response.data.assignee

                initTaskNameVal(response.data.title)
                initTaskStatusVal(response.data.complete)
                initTaskPriorityVal(response.data.priority)
                initAssigedImage(response.data.assignee_photo)
                initTaskDueDateVal(response.data.due_date, response.data.start_date)
                initAssigedName(response.data.assignee_name)
                initTaskDesc(response.data.description)
                initColumnName(response.data.column_name)
                initProjectNameVal(response.data.project_name)
            }

            initTaskCodeVal(response.data.code)

            // A null tag list leaves the current tags as they are; only an empty list clears them.
            response.data.tags?.let {
                if(it.isNotEmpty()){
                    tags.clear()
                    it.map {tag->
                        tags.add(tag)
                    }
                    setTagsChip()
                }else{
                    tags.clear()
                    setTagsChip()
                }
            }

            // As with tags, null childs keep the current subtasks and an empty list clears them.
            response.data.childs?.let {
                if(it.isNotEmpty()){
                    subtasks.clear()
                    it.map { sub->
                        subtasks.add(sub)
                    }
                    setRecyclerSubtasks()
                }else{
                    subtasks.clear()
                    setRecyclerSubtasks()
                }
            }

            // Unlike tags and subtasks, both null and empty clear the collaborators.
            if(response.data.collaborators != null && !response.data.collaborators.isNullOrEmpty()){
                collaborators.clear()
                response.data.collaborators.map {
                    collaborators.add(it)
                }
                setRecyclerCollaborator()
            }else{
                collaborators.clear()
                setRecyclerCollaborator()
            }

            if(!response.data.files.isNullOrEmpty()){
                files.clear()
                response.data.files.map {
                    // Only spaces and square brackets are percent-encoded; other characters pass
                    // through unchanged. Example: "a b[1].pdf" becomes "a%20b%5B1%5D.pdf". The
                    // later replacements add no characters the earlier ones would touch, so the
                    // order is harmless.
                    val url = it.url.replace(" ", "%20").replace("[", "%5B").replace("]","%5D")
                    val file = AttachmentAnnouncement(it.file_name,it.file_name, it.id, url, true)
                    files.add(file)

                }
                attchAdapter.setList(files)
                if (afterAddFile) {
                    afterAddFile = false
                    // The flag is cleared after one scroll, so only the load that follows an added
                    // file jumps to the last attachment.
                    findViewById<RecyclerView>(R.id.rvTaskFiles).scrollToPosition(files.size-1)
                }
            }else{
                files.clear()
                attchAdapter.setList(files)
            }

            if(!response.columns.isNullOrEmpty()){
                columns.clear()

                response.columns.map {
                    columns.add(it)
                }
                // Once isMovedCount is above zero, the first column's title is shown as the column
                // name.
                if(isMovedCount > 0){
                    initColumnName(columns[0].title)
                }
                if(position == 9999){
                    // Requires a column whose id equals getColumnId(); if none matches, [0] throws
                    // IndexOutOfBoundsException.
                    columnName = columns.filter { it.id == getColumnId() }[0].title
                }
            }else{
                columns.clear()
            }

            /**Tracking Task */

            findViewById<ConstraintLayout>(R.id.wrapperTaskTime).visibility = View.VISIBLE
             // Null, empty and "0001-01-01T00:00:00Z" all mean tracking has not started, so only
             // the start control is shown.
             if(response.data.started_at == null){
                findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE
            }else if(response.data.started_at == "" || response.data.started_at == "0001-01-01T00:00:00Z"){
                 findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE
            }else{
                // A missing duration resets to "0:00:00" so a value from an earlier response is
                // not carried over.
                response.data.duration?.let {
                    durationTask = it
                }?: run {
                    durationTask = "0:00:00"
                }
                findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
                 findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.VISIBLE

                setDurationTask(response.data.started_at)

            }

            // When current_status is null, the previous status and play/pause state are kept.
            response.data.current_status?.let {
                currentStatusTask = it
                setPlayPause()
            }



            /** END REGION TRACKING TASK */

            if(!response.data.histories.isNullOrEmpty()){
                histories.clear()
                historiesBefore.clear()

                response.data.histories.mapIndexed {idx, it ->
                    val history = TaskComment(
                        it.id,
                        it.message,
                        "",
                        "",
                        0,
                        it.u_name,
                        "",
                        it.u_image,
                        it.created_at,
                        true,
                        false,
                        0
                    )
                    // Indexes 0 to 9 give the first ten entries for the collapsed list. Example:
                    // 12 histories show 10, and the show-more label appears because 12 > 10.
                    if(idx <= 9) {
                        historiesBefore.add(history)
                    }
                    histories.add(history)
                }
                historyAdapter.setList(historiesBefore)
                if(histories.size > 10){
                    findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.VISIBLE
                }
            }else{
                histories.clear()
                historyAdapter.setList(histories)
            }

            // Suggestion tags are fetched again after every successful detail load.
            getSuggestionTag()

        } else {
            response.message_detail?.let {
                showOK(it, "error")
            }
        }
    }

    override fun resolveGetComment(response: GetCommentResponse) {

        if (response.response_code == 200) {
            // Null and empty data both show the no-data text with a count of 0.
            if (response.data_with_files == null) {
                setCommentCount(0)
                findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
            } else {
                if(response.data_with_files.isNotEmpty()) {
                    setCommentCount(response.data_with_files.size)
                    findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.GONE
                    comments.clear()

                    response.data_with_files.map {
                        // The current account id must be stored and numeric; !! throws on null and
                        // toInt() throws NumberFormatException otherwise. myEmo is true when any
                        // expression was made by this account.
                        val myEmo = it.expressions?.filter {emotional ->
                            emotional.created_by == PrefsHelperB.getAccountId()!!.toInt()
                        }?.isNotEmpty() ?: false

                        val com = TaskComment(
                            it.id,
                            it.message,
                            it.url,
                            it.type,
                            it.created_by,
                            it.u_name,
                            "",
                            it.u_image,
                            it.created_at,
                            false,
                            myEmo,
                            it.expressions?.size ?: 0
                        )
                        comments.add(com)
                    }

                    commentAdapter.setList(comments)
                    if(afterAddComment){
                        // The scroll waits for a layout pass so the height is known. The listener
                        // removes itself on the first pass with a height above zero, so it scrolls
                        // only once.
                        findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                            override fun onGlobalLayout() {
                                val height = findViewById<NestedScrollView>(R.id.detail_wrapper).height
                                if(height > 0){
                                    findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    val lastChild: View? = findViewById<NestedScrollView>(R.id.detail_wrapper).getChildAt(findViewById<NestedScrollView>(R.id.detail_wrapper).childCount - 1)
                                    // Assumes the scroll view has at least one child; !! throws if
                                    // it has none.
                                    val bottom: Int = lastChild!!.bottom + lastChild.paddingBottom
                                    val sy: Int = findViewById<NestedScrollView>(R.id.detail_wrapper).scrollY
                                    // Distance left to the bottom of the content. Example: bottom
                                    // 2400, height 800, scrollY 1000 gives a delta of 600.
                                    val delta = bottom - height - sy
                                    findViewById<NestedScrollView>(R.id.detail_wrapper).smoothScrollBy(0,delta)
                                }
                            }
                        })
                        // Cleared right after registering, so later comment loads do not scroll,
                        // but the listener already added still runs.
                        afterAddComment = false
                    }
                }else{
                    setCommentCount(response.data_with_files.size)
                    findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                    findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
                }
            }
        }else{
            // The error text is shown as "code: message", for example "500: ...".
            showOK(response.response_code.toString() + ": " + response.message, "error")
        }
    }

    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (response.response_code == 200) {
            // An empty list leaves the existing members unchanged.
            if(response.data.isNotEmpty()){
                members.clear()
                response.data.map {
                    val member = TaskMember(it.account_id, it.u_name,"", it.u_image, "", false,
                        isApplyingFilter = false,
                        isFilterByName = false
                    )
                    members.add(member)
                }
            }
        }else{
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

    override fun resolveGetMembers(response: GetMembersResponse) {
        super.resolveGetMembers(response)

        if (response.response_code == 200) {
            if(response.member_detail.isNotEmpty()){
                members.clear()

                // Admins come before everyone else, and each group is sorted by name.
                val admins = ArrayList<TaskMember>()
                val others = ArrayList<TaskMember>()
                response.member_detail.map {
                    val member = TaskMember(it.account_id, it.u_name, it.u_email, it.u_image, it.type, false,isApplyingFilter = false,isFilterByName = false)
                    // Exact, case-sensitive match; any other type, including "admin", goes to
                    // others.
                    if(it.type == "ADMIN"){
                        admins.add(member)
                    }else{
                        others.add(member)
                    }
                }

                if (admins.isNotEmpty()){
                    if(admins.size > 1){
                        admins.sortWith(ResolveGetMembersSortBy1())
                    }
                    admins.map {
                        members.add(it)
                    }
                }

                if (others.isNotEmpty()){
                    if(others.size > 1){
                        others.sortWith(ResolveGetMembersSortBy2())
                    }
                    others.map {
                        members.add(it)
                    }
                }
            }
        } else {
            // A non-200 response leaves members unchanged and shows no message.
            response.message
        }
    }

    override fun resolveGetProject(response: GetProjectResponse, favorite: Int) {
        if(response.response_code == 200){
            if(response.data.isNotEmpty()){
                projectList.clear()

                response.data.map {
                    // Shows the title of the project whose id matches getProjectId(); the list is
                    // replaced only when data is non-empty.
                    if(it.id == getProjectId() ){
                        initProjectNameVal(it.title)
                    }
                    projectList.add(it)
                }

            }
        }

    }

    override fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {
        if(response.response_code == 200){
            // Cleared before the check, so a null or empty response leaves no suggestions.
            suggestionTags.clear()
            if(!response.data.isNullOrEmpty()){
                response.data.map {
                    suggestionTags.add(it)
                }
            }

        }else {
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

}



/**
 * Compares names case-insensitively; compareValues puts null names first. Example: "bob", null,
 * "Alice" sort to null, "Alice", "bob".
 */
class ResolveGetMembersSortBy1 : Comparator<TaskMember>
{
    override fun compare(a: TaskMember, b: TaskMember): Int = compareValues(a.name?.lowercase(), b.name?.lowercase())
}

/**
 * Same ordering as ResolveGetMembersSortBy1, used for non-admin members.
 */
class ResolveGetMembersSortBy2 : Comparator<TaskMember>
{
    override fun compare(a: TaskMember, b: TaskMember): Int = compareValues(a.name?.lowercase(), b.name?.lowercase())
}
