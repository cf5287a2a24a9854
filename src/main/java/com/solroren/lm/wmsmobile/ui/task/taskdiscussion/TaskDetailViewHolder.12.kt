package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Column
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivityDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter2
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

/**
 * Acts as the TaskContract.View for one task detail page and rebuilds its own lists in place on
 * each resolve callback. commentAdapter, historyAdapter and attchAdapter are lateinit, so they
 * must be assigned before any resolve callback runs, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class TaskDetailViewHolder(
    itemView: View
) :
    RecyclerView.ViewHolder(itemView), TaskContract.View,
    OnStartDragListener {

    private var afterAddComment = false
    private var afterAddFile = false
    var columnId: Int? = null
    private var isMovedCount = 0
    private var mActivity: Activity? = null
    var theItem: TaskItem? = null
    private var members = arrayListOf<TaskMember>()
    private var collaborators = arrayListOf<Collaborator>()
    private var tags = arrayListOf<Tag>()
    private var comments = arrayListOf<TaskComment>()
    private lateinit var commentAdapter: TaskCommentAdapter
    private var subtasks = arrayListOf<DataActivity>()
    private var historiesBefore = arrayListOf<TaskComment>()
    private var histories = arrayListOf<TaskComment>()
    private lateinit var historyAdapter: TaskCommentAdapter
    private var files = arrayListOf<AttachmentAnnouncement>()
    private var columns = arrayListOf<Column>()
    private lateinit var attchAdapter: TaskAttchAdapter2
    private var titleSubtask = ""
    private var durationTask = ""
    private var currentStatusTask = ""

    /**
     * Nothing happens when no activity is attached, so a delete result arriving after detach is
     * dropped, error text included.
     */
    override fun resolveDeleteComment(response: CommonResponse) {
        mActivity?.let {
            if (response.responseCode == 200) {
                getComment()
            } else {
                response.messageDetail?.let { it1 -> showOK(it1, "error") }
            }
        }
    }

    /**
     * Both calls are made because comments are loaded as data_with_files, so a deleted file can
     * appear in either list.
     */
    override fun resolveDeleteFileActivity(response: CommonResponse) {
        mActivity?.let {
            if (response.responseCode == 200) {
                getActivityDetail()
                getComment()
            } else {
                response.message?.let { it1 -> showOK(it1, "error") }
            }
        }
    }

    override fun resolveEditActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            // Progress is dismissed on both branches, so a failed edit does not leave the dialog
            // up.
            dismissProgress()
            // A successful edit clears titleSubtask before the detail reload.
            if (titleSubtask.isNotEmpty()) {
                titleSubtask = ""
            }
            getActivityDetail()
        } else {
            dismissProgress()
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveGetActivityDetail(response: GetActivityDetailResponse) {
        if (response.response_code == 200) {
            setProjectId(projectId = response.task_id)
            columnId = response.data.column_id
            setAssignedId(response.data.assignee)

            initTaskCodeVal(value = response.data.code)
            initTaskNameVal(value = response.data.title)
            initTaskStatusVal(value = response.data.complete)
            initTaskPriorityVal(value = response.data.priority)
            initAssigedImage(value = response.data.assignee_photo)
            initTaskDueDateVal(
                valueDueDate = response.data.due_date,
                valueStartDate = response.data.start_date
            )
            initAssigedName(value = response.data.assignee_name)
            initTaskDesc(value = response.data.description)
            initColumnName(value = response.data.column_name)
            initProjectNameVal(value = response.data.project_name)

            val mTags = response.data.tags
            // A null tag list leaves the current tags and count untouched, while an empty list
            // clears them. Collaborators below are cleared on both null and empty.
            if (mTags != null) {
                if (mTags.isNotEmpty()) {
                    tags.clear()
                    mTags.forEach {
                        tags.add(it)
                    }
                    theItem?.setTotalTag(tags.size)
                    setTagsChip()
                } else {
                    tags.clear()
                    theItem?.setTotalTag(tags.size)
                    setTagsChip()
                }
            }

            if (response.data.collaborators != null && response.data.collaborators?.isNotEmpty()!!) {
                collaborators.clear()
                response.data.collaborators?.forEach {
                    collaborators.add(it)
                }
                setRecyclerCollaborator()
            } else {
                collaborators.clear()
                setRecyclerCollaborator()
            }

            // As with tags, null childs keeps the previous subtasks and only an empty list resets
            // the count to 0.
            if (response.data.childs != null) {
                if (response.data.childs?.isNotEmpty()!!) {
                    subtasks.clear()
                    response.data.childs?.forEach {
                        subtasks.add(it)
                    }
                    theItem?.setTotalSubtask(subtasks.size)
                    setRecyclerSubtasks()
                } else {
                    subtasks.clear()
                    theItem?.setTotalSubtask(subtasks.size)
                    setRecyclerSubtasks()
                }
            }

            if (response.data.files.isNotEmpty()) {
                files.clear()

                response.data.files.forEach {
                    // Spaces and square brackets are percent-encoded, so "a b[1].pdf" becomes
                    // "a%20b%5B1%5D.pdf" before the URL is stored.
                    files.add(
                        AttachmentAnnouncement(
                            it.file_name,
                            it.file_name,
                            it.id,
                            it.url.replace(" ", "%20")
                                .replace("[", "%5B")
                                .replace("]", "%5D"),
                            true
                        )
                    )
                }
                attchAdapter.setList(files)
                theItem?.setTotalFile(files.size)

                // The flag is one-shot and is reset before scrolling, so only the reload right
                // after an upload jumps to the newest file. files.size - 1 is at least 0 here
                // because this branch needs a non-empty list.
                if (afterAddFile) {
                    afterAddFile = false
                    itemView.findViewById<RecyclerView>(R.id.rvTaskFiles).scrollToPosition(files.size - 1)
                }
            } else {
                files.clear()
                attchAdapter.setList(files)
            }

            if (response.columns.isNotEmpty()) {
                columns.clear()
                response.columns.forEach {
                    columns.add(it)
                }

                // Once isMovedCount is above 0, the column name comes from the first returned
                // column instead of column_name.
                if (isMovedCount > 0) {
                    initColumnName(value = columns[0].title)
                }

                if (position_2 != null && position_2 == 9999) {
                    var mColumnTwo = arrayListOf<Column>()
                    // forEach cannot break, so the labelled run lets return@loop stop at the first
                    // column whose id equals columnId.
                    run loop@{
                        columns.forEach {
                            if (it.id == columnId) {
                                mColumnTwo.add(it)
                                return@loop
                            }
                        }
                    }
                    setColumnName(columnName = mColumnTwo[0].title)
                }
            } else {
                columns.clear()
            }

            itemView.findViewById<ConstraintLayout>(R.id.wrapperTaskTime).visibility = View.VISIBLE
            /*Time*/
            if (response.data.started_at == null) {
                itemView.findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE

            } else {
                // An empty string or the zero timestamp "0001-01-01T00:00:00Z" counts as not
                // started, the same as null.
                if (response.data.started_at == "" || response.data.started_at == "0001-01-01T00:00:00Z") {
                    itemView.findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE
                } else {
                    // A started task with no duration shows as "0:00:00".
                    durationTask = if (response.data.duration != null) {
                        response.data.duration!!
                    } else {
                        "0:00:00"
                    }
                    itemView.findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.VISIBLE
                    setDurationTask(time = response.data.started_at)
                }
            }

            // A null current_status keeps the previous currentStatusTask and skips setPlayPause().
            response.data.current_status?.let {
                currentStatusTask = it
                setPlayPause()
            }

            if (response.data.histories.isNotEmpty()) {
                histories.clear()
                historiesBefore.clear()
                response.data.histories.forEachIndexed { index, taskComment ->
                    val newDataHistory = TaskComment(
                        id = taskComment.id,
                        message = taskComment.message,
                        url = "",
                        type = "",
                        created_by = 0,
                        u_name = taskComment.u_name,
                        u_position = "",
                        u_image = taskComment.u_image,
                        created_at = taskComment.created_at,
                        isHistory = true,
                        false,
                        0
                    )
                    // Only indices 0 to 9 go to the adapter, while histories keeps every entry.
                    // With 14 entries, 10 are shown and the show-more link becomes visible.
                    if (index <= 9) {
                        historiesBefore.add(newDataHistory)
                    }
                    histories.add(newDataHistory)
                }

                historyAdapter.setList(historiesBefore)
                if (histories.size > 10) {
                    itemView.findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.VISIBLE
                }

            } else {
                histories.clear()
                historyAdapter.setList(histories)
            }

            getSuggestionTag()
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveGetComment(response: GetCommentResponse) {
        if (response.response_code == 200) {
            response.data_with_files?.let {
                if (response.data_with_files.isNotEmpty()) {
                    setCommentCount(count = response.data_with_files.size)

                    itemView.findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.GONE
                    comments.clear()
                    response.data_with_files.forEach {
                        var isOwnComment = false
                        it.expressions?.let {
                            // A comment counts as the user's own when any of its expressions was
                            // created by the stored account id.
                            isOwnComment = it.filter { dataExpression ->
                                return@filter dataExpression.created_by == PrefsHelperB.getAccountId()!!.toInt()
                            }.isNotEmpty()
                        }

                        val newComment =
                            TaskComment(
                                id = it.id,
                                message = it.message,
                                url = it.url,
                                type = it.type,
                                created_by = it.created_by,
                                u_name = it.u_name,
                                u_position = "",
                                u_image = it.u_image,
                                created_at = it.created_at,
                                false,
                                isOwnComment,
                                it.expressions?.size ?: 0
                            )

                        comments.add(newComment)
                    }

                    commentAdapter.setList(comments)
                    // The item total counts only "MESSAGE" entries, but the header uses the full
                    // size. With 3 messages and 2 files, the header shows 5 and the item total is
                    // 3.
                    val newMessage: MutableList<TaskComment> = mutableListOf()
                    comments.forEach {
                        if (it.type == "MESSAGE") {
                            newMessage.add(it)
                        }
                    }
                    theItem?.setTotalComment(newMessage.size)

                    if (afterAddComment) {
                        // The scroll waits for the next layout pass, so the new rows are measured
                        // before fullScroll reaches the bottom.
                        itemView.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    val scrollView = itemView.findViewById<NestedScrollView>(R.id.detail_wrapper)
                                    // The listener removes itself first, so later layouts do not
                                    // scroll again.
                                    scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    scrollView.fullScroll(View.FOCUS_DOWN)
                                }
                            }
                        )
                        // The flag is cleared now, but the scroll itself runs later in
                        // onGlobalLayout.
                        afterAddComment = false
                    }
                } else {
                    comments.clear()
                    theItem?.setTotalComment(comments.size)
                    setCommentCount(count = response.data_with_files.size)
                    itemView.findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
                }
            } ?: kotlin.run {
                comments.clear()
                theItem?.setTotalComment(comments.size)
                setCommentCount(count = 0)
                itemView.findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
            }
        } else {
            // Unlike the other handlers, the response code is put in front of the message.
            showOK("${response.response_code}: ${response.message}", "error")
        }
    }

    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (itemView != null) {
            if (mActivity != null) {
                if (response.response_code == 200) {
                    // An empty employee list leaves members as it was and does not clear it.
                    if (response.data.isNotEmpty()) {
                        members.clear()
                        response.data.forEach {
                            members.add(
                                TaskMember(
                                    account_id = it.account_id,
                                    member_name = it.u_name,
                                    member_position = "",
                                    member_img = it.u_image,
                                    member_duration = "",
                                    isOnline = false,
                                    isActive = false,
                                    isChecked = false
                                )
                            )

                        }
                    }
                } else {
                    response.message?.let { showOK(it, "error") }
                }
            }
        }
    }

}
