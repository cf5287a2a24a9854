package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.CompleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetActivitiesPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionCountPayload
import com.solroren.lm.wmsmobile.data.model_payload.ProjectDetailFilter
import com.solroren.lm.wmsmobile.data.model_payload.TaskWorkloadPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivityFirebase
import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseChange
import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseNew
import com.solroren.lm.wmsmobile.data.model_response.task.DataMovementFirebase
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private val presenter = TaskPresenter(this)
    private var boards = ArrayList<TaskBoard>()

    private var sendPrivacy = ""

    private var projectId: String? = null
    internal var isMyTask: Boolean = false
    private var isLimit: Int = 10
    private var isCalendarView: Boolean = false

    internal var theFilterAssignId: Int? = null
    private var theFilterAssignName: String? = null
    private var theFilterAssignImage: String? = null
    private var collaborators = ArrayList<Collaborator>()
    private var tags = ArrayList<Tag>()

    private var isFiltered: Boolean = false

    // Filter Variable
    private var filterTitle: String? = null
    internal var filterAssignName: String? = null
    internal var filterAssignId: Int? = null
    private var filterAssignImage: String? = null
    private var filterDateFrom: String? = null
    private var filterDateTo: String? = null
    internal var filterPriorityName: String? = null
    private var filterCreatedDateFrom: String? = null
    private var filterCreatedDateTo: String? = null
    private var filterCompleteDateFrom: String? = null
    private var filterCompleteDateTo: String? = null
    private var filterStatus: String? = null
    private var filterSummary: String? = null

    private var filterDetail: ProjectDetailFilter? = null

    private var currColumnId: Int? = null
    private var currColumnName: String? = null
    private var currActivitiesId: ArrayList<Int> = ArrayList()

    /**
     * "" means no sort. checkSorting recognises only "asc" and "desc" as directions.
     */
    private var orderBy: String = ""
    private var sortOrder: String = ""

    /**
     * Holds the displayed text of one of the view-name string resources.
     */
    private var tempView: String = ""

    /**
     * Starts from false on every call and sets true if any filter, collaborator, tag or sort is
     * active. Null and "" both count as unset for the single-value filters.
     */
    private fun checkIsFiltered() {
        isFiltered = false
        if(filterTitle != null) {
            if(filterTitle!="") {
                isFiltered = true
            }
        }
        if(filterAssignName != null) {
            if(filterAssignName!="") {
                isFiltered = true
            }
        }
        if(filterDateFrom != null || filterDateTo != null){
            // A date range counts as a filter only outside calendar view, so switching to calendar
            // view alone can clear isFiltered.
            if((filterDateFrom!="" || filterDateTo!="") && !isCalendarView) {
                isFiltered = true
            }
        }
        if(filterCreatedDateFrom != null || filterCreatedDateTo != null){
            if((filterCreatedDateFrom!="" || filterCreatedDateTo!="") && !isCalendarView) {
                isFiltered = true
            }
        }
        if(filterCompleteDateFrom != null || filterCompleteDateTo != null){
            if((filterCompleteDateFrom!="" || filterCompleteDateTo!="") && !isCalendarView) {
                isFiltered = true
            }
        }
        if(filterPriorityName != null) {
            if(filterPriorityName!="") {
                isFiltered = true
            }
        }
        if(filterStatus != null) {
            if(filterStatus!="") {
                isFiltered = true
            }
        }
        // checkMyTask adds a collaborator when my-task is on, so turning it on also marks the
        // board as filtered.
        if(collaborators.isNotEmpty()) {
            isFiltered = true
        }
        if(tags.isNotEmpty()) {
            isFiltered = true
        }
        // Sorting marks the board as filtered only when both a column and a direction are set.
        if(orderBy.isNotEmpty() && sortOrder.isNotEmpty()) {
            isFiltered = true
        }
        if(filterSummary != null) {
            if(filterSummary!="") {
                isFiltered = true
            }
        }
    }

    /**
     * Turning my-task off clears every collaborator, not only the one it added. When turning it
     * on, a missing id or name falls back to 0 or "".
     */
    private fun checkMyTask() {
        if(isMyTask) {
            findViewById<RelativeLayout>(R.id_2.filterMyTask).setBackgroundResource(R.drawable.bg_status_atd_red)
            filterAssignId = theFilterAssignId
            filterAssignName = theFilterAssignName
            filterAssignImage = theFilterAssignImage
            val collaborator = Collaborator(theFilterAssignId ?: 0, 0, "", 0, 0,
                filterAssignImage ?: "", filterAssignName ?: "")
            collaborators.add(collaborator)
        }else{
            findViewById<RelativeLayout>(R.id_2.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
            filterAssignId = null
            filterAssignName = null
            filterAssignImage = null
            collaborators.clear()
        }
    }

    /**
     * Only "PUBLIC" and "PRIVATE" restyle the toggles. Any other value leaves both as they were.
     * Both wrappers get 10dp padding on every side in either state.
     */
    private fun checkPrivacy(v: View) {
        if(sendPrivacy == "PUBLIC") {
            v.findViewById<LinearLayout>(R.id_2.public_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id_2.public_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<ImageView>(R.id_2.public_icon).setBackgroundResource(R.drawable.ic_globe_white)
            v.findViewById<TextView>(R.id_2.public_text).setTextColor(resources.getColor(R.color.white))

            v.findViewById<LinearLayout>(R.id_2.private_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id_2.private_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
            v.findViewById<ImageView>(R.id_2.private_icon).setBackgroundResource(R.drawable.ic_lock_blue)
            v.findViewById<TextView>(R.id_2.private_text).setTextColor(resources.getColor(R.color.mainSolroren))
        }else if(sendPrivacy=="PRIVATE") {
            v.findViewById<LinearLayout>(R.id_2.public_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id_2.public_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
            v.findViewById<ImageView>(R.id_2.public_icon).setBackgroundResource(R.drawable.ic_globe_blue)
            v.findViewById<TextView>(R.id_2.public_text).setTextColor(resources.getColor(R.color.mainSolroren))

            v.findViewById<LinearLayout>(R.id_2.private_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id_2.private_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<ImageView>(R.id_2.private_icon).setBackgroundResource(R.drawable.ic_lock_white)
            v.findViewById<TextView>(R.id_2.private_text).setTextColor(resources.getColor(R.color.white))
        }
    }

    /**
     * Hides all four check marks first so at most one shows. tempView must equal one of the string
     * resources exactly, or none is shown. A null view does nothing.
     */
    private fun checkSelectedView(view: View?) {
        view?.findViewById<ImageView>(R.id_2.checkList)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id_2.checkBox)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id_2.checkBoard)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id_2.checkCalendar)?.visibility = View.GONE
        if(tempView == getString(R.string.list)) {
            view?.findViewById<ImageView>(R.id_2.checkList)?.visibility = View.VISIBLE
        }else if(tempView == getString(R.string.dashboard)) {
            view?.findViewById<ImageView>(R.id_2.checkBox)?.visibility = View.VISIBLE
        }else if(tempView == getString(R.string.board)) {
            view?.findViewById<ImageView>(R.id_2.checkBoard)?.visibility = View.VISIBLE
        }else if(tempView == getString(R.string.calendar)) {
            view?.findViewById<ImageView>(R.id_2.checkCalendar)?.visibility = View.VISIBLE
        }
    }

    /**
     * Only the icon for the current orderBy column is updated. Other columns keep whatever icon
     * they had. An unknown orderBy or sortOrder changes nothing.
     */
    private fun checkSorting(v: View) {
        val sortIcon = when(orderBy) {
            "collaborator" -> {
                v.findViewById<ImageView>(R.id_2.ivCollaboratorSort)
            }
            "priority" -> {
                v.findViewById<ImageView>(R.id_2.ivPrioritySort)
            }
            "complete" -> {
                v.findViewById<ImageView>(R.id_2.ivStatusSort)
            }
            "assignee" -> {
                v.findViewById<ImageView>(R.id_2.ivAssignSort)
            }
            "title" -> {
                v.findViewById<ImageView>(R.id_2.ivTitleSort)
            }
            "due_date" -> {
                v.findViewById<ImageView>(R.id_2.ivDueDateSort)
            }
            else ->  null
        }

        when(sortOrder) {
            "" -> sortIcon?.setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
            "asc" -> sortIcon?.setBackgroundResource(R.drawable.ic_arrow_filter_up)
            "desc" -> sortIcon?.setBackgroundResource(R.drawable.ic_arrow_filter_down)
        }
    }

    /**
     * Each helper's result type is fixed by its anonymous TypeToken, whatever T is given. The
     * TypeToken keeps the generic list type, which erasure would otherwise hide from Gson.
     */
    private inline fun <reified T> Gson.fromJson(json: String): ArrayList<TaskMember>  = this.fromJson(json, object: TypeToken<ArrayList<TaskMember>>(){}.type)
    private inline fun <reified T> Gson.fromNew(json: String): DataFirebaseNew  = this.fromJson(json, object: TypeToken<DataFirebaseNew>(){}.type)
    private inline fun <reified T> Gson.fromMovement(json: String): DataMovementFirebase  = this.fromJson(json, object: TypeToken<DataMovementFirebase>(){}.type)
    private inline fun <reified T> Gson.fromActivity(json: String): DataActivityFirebase  = this.fromJson(json, object: TypeToken<DataActivityFirebase>(){}.type)
    private inline fun <reified T> Gson.fromChange(json: String): DataFirebaseChange  = this.fromJson(json, object: TypeToken<DataFirebaseChange>(){}.type)

    /**
     * Throws if the token or cusId is null, if cusId is not numeric, or if column is outside
     * boards.
     */
    private fun getActivities(column: Int) {
        // Replaced rather than cleared, so the list given to an earlier request stays unchanged.
        currActivitiesId = ArrayList()
        for(i in boards[column].boardItem) {
            currActivitiesId.add(i.taskId)
        }
        // Kept so later calls know which column was last requested.
        currColumnId = boards[column].boardId
        currColumnName = boards[column].boardName
        // Sends the ids of the tasks already in the column with a page size of isLimit, which is
        // 10 unless changed.
        val p = GetActivitiesPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
            currColumnId!!, isLimit, currActivitiesId, filterDetail)
        presenter.getActivities(p, column)
    }

    /**
     * Skips quietly without a token or cusId, but throws if projectId is null or not numeric.
     * isMyTask is always sent as 0, whatever the field holds.
     */
    private fun getDashboardTask() {
        PrefsHelperB.token?.let {
            PrefsHelperB.cusId?.let { it1 ->
                val p = TaskWorkloadPayload(cusId = it1.toInt(), assignId = null, projectId = projectId!!.toInt(),
                    dueDate = null, isMyTask = 0, token = it)
                getPresenter().getTaskWorkload(p)
            }
        }
    }

    /**
     * Skips quietly if the token, cusId or projectId is missing.
     */
    private fun getCompleteMessage() {
        PrefsHelperB.token?.let {
            PrefsHelperB.cusId?.let {it1 ->
                projectId?.let {it2 ->
                    val p = CompleteMessagePayload(token = it, cusId = it1.toInt(), projectId = it2.toInt(),
                        timezone = AppInfo.getTimezoneIdOffset()["timezone_id"] ?: "")
                    getPresenter().completeMessage(p)
                }
            }
        }
    }

    /**
     * Needs only the token and projectId. cusId is not sent.
     */
    private fun getDiscussionCount() {
        PrefsHelperB.token?.let {
            projectId?.let {it1 ->
                val p = GetDiscussionCountPayload(token = it, projectId = it1.toInt())
                getPresenter().getDiscussionCount(p)
            }
        }
    }
}
