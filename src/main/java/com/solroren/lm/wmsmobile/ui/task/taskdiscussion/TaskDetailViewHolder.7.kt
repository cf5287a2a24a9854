package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.ActivitySubtask
import com.solroren.lm.wmsmobile.data.model_payload.MoveSubtaskPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.data.model_response.task.DataSingleColumn
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.SubTaskAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter2
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskDetailAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson

/**
 * One row of the task detail list that also serves as the task view for presenter callbacks and as
 * the drag starter for its subtask list. The ids and the Activity are nullable, so most setup
 * methods return without effect until they are set.
 */
class TaskDetailViewHolder(
    itemView: View,
    private val mClickListener: TaskDetailAdapter.OnItemClickListener
) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {

    private var position: Int? = null
    private var assignedId : Int? = null
    private var mActivity : Activity? = null
    private var taskIdVal : Int? = null
    private var projectId : Int? = null
    private var projectCustomerId : Int? = null

    private var members : ArrayList<TaskMember> = ArrayList()
    private var collaborators : ArrayList<Collaborator> = ArrayList()
    private var tags : ArrayList<Tag> = ArrayList()
    private var subtasks : ArrayList<DataActivity> = ArrayList()
    private var histories : ArrayList<TaskComment> = ArrayList()

    private lateinit var collabAdapter : TaskMemberAdapter
    private lateinit var historyAdapter : TaskCommentAdapter
    private lateinit var attchAdapter : TaskAttchAdapter2

    private var spinnerProject : Spinner? = null
    private var spinnerColumn : Spinner? = null
    private var dialogAddTag : AlertDialog? = null
    private lateinit var bottomCollabDialog : BottomSheetDialog

    private var files : ArrayList<AttachmentAnnouncement> = ArrayList()
    private var projectList : ArrayList<DataProject> = ArrayList()
    var columnList : ArrayList<DataSingleColumn> = ArrayList()

    private var mItemTouchHelper: ItemTouchHelper? = null

    private var titleSubtask : String = ""

    private fun setRecyclerFiles(){
        itemView.findViewById<RecyclerView>(R.id.rvTaskFiles).layoutManager = GridLayoutManager(mActivity, 2,
            GridLayoutManager.VERTICAL, false)
        itemView.findViewById<RecyclerView>(R.id.rvTaskFiles).adapter = attchAdapter

        // Refresh
        attchAdapter.setList(files)

        attchAdapter.setOnItemClickListener(object : TaskAttchAdapter2.OnItemClickListener{
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                requestDownload(item.url, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                val newIntent = Intent(mActivity, ImageSliderActivity::class.java)
                var allImages : ArrayList<String> = arrayListOf()
                files.forEach {
                    if(checkFileType(it.url) == "image"){
                        allImages.add(it.url)
                    }
                }
                // Position of the tapped image among the image files only, so non-image
                // attachments are skipped. Example: files [a.pdf, b.jpg, c.png] with c.png tapped
                // give images [b.jpg, c.png] and index 1. A repeated URL resolves to its first
                // occurrence, and a URL not in the list gives -1.
                val index = allImages.indexOf(item.url)
                newIntent.putExtra("images", Gson().toJson(allImages))
                newIntent.putExtra("index", index)
                mActivity?.startActivity(newIntent)
                // Zero resources turn off the open animation for the slider.
                mActivity?.overridePendingTransition(0, 0)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                // The file id is stored before the dialog opens, so it is already set whenever the
                // dialog acts on it.
                setSendFileId(item.id)
                openDeleteDialog("delete_file")
            }

        })
    }

    private fun setRecyclerHistory(){
        itemView.findViewById<RecyclerView>(R.id.rvTaskHistory).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        itemView.findViewById<RecyclerView>(R.id.rvTaskHistory).adapter = historyAdapter

        historyAdapter.apply {
            // Refresh
            setList(histories)
        }
    }

    private fun setRecyclerSubtasks(){
        if (mActivity != null){

            itemView.findViewById<RecyclerView>(R.id.rvSubtask).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

            val subtaskAdapter = SubTaskAdapter(subtasks, this)
            itemView.findViewById<RecyclerView>(R.id.rvSubtask).adapter = subtaskAdapter

            subtaskAdapter.setOnItemClickListener(object : SubTaskAdapter.OnItemClickListener{
                override fun onClickComplete(view: View, item: DataActivity, position: Int) {
                    completeSubTaskUpdate(item)
                }

                override fun onClickItem(view: View, item: DataActivity, position: Int) {
                    mClickListener.onTapSubtask(itemView, getTheItem(), position)
                    // Project and customer ids come from this holder, not from the subtask, and
                    // the !! throws if either is unset. sortedWith returns a sorted copy, so
                    // members keeps its order here.
                    showSubtaskDetail(TaskItem(item.code, item.id, item.title, item.complete,
                        item.due_date, item.start_date,item.priority, item.description,
                        item.assignee_photo, item.assignee_name, item.assignee,
                        getProjectCustomerId()!!, getProjectId()!!, item.project_name, item.column_id,
                        item.column_name, item.total_comment, item.total_file,
                        members.sortedWith(compareBy { it.memberName }), null, item.childs?.size,
                        item.tags?.size, item.collaborators?.size, false, true, item.created_at), position)
                }

                // Sends the new subtask order to the server
                override fun onDrag(lists: ArrayList<DataActivity>) {
                    val mToken = PrefsHelperB.token
                    val mCus = PrefsHelperB.cusId
                    // Without both a token and a customer id, the new order is dropped and nothing
                    // is sent.
                    if(mToken != null && mCus != null){
                        // An empty list sends nothing. The parent id is taken from the first item,
                        // and the !! throws if it is null. Ids are sent in the list's order after
                        // the drag.
                        if(lists.isNotEmpty()){
                            val itemIds = arrayListOf<ActivitySubtask>()
                            lists.forEach {
                                itemIds.add(ActivitySubtask(it.id))
                            }
                            getPresenter().moveSubtask(MoveSubtaskPayload(itemIds, mCus.toInt(),
                                lists[0].parent_id!!,
                                mToken))
                        }
                    }
                }

            })

            val mCallback = SimpleItemTouchHelperCallback(subtaskAdapter)
            mItemTouchHelper = ItemTouchHelper(mCallback)
            mItemTouchHelper?.attachToRecyclerView(itemView.findViewById<RecyclerView>(R.id.rvSubtask))
        }
    }

    /**
     * Spinner rows follow columnList order, so a selected position is also an index into
     * columnList.
     */
    fun setSpinnerColumn(){
        if (itemView != null && mActivity != null){
            val showCol = ArrayList<String>()
            columnList.forEach{
                showCol.add(it.title)
            }

            val adapter = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_dropdown_item, showCol)
            spinnerColumn?.adapter = adapter
        }
    }

    /**
     * The current project is left out of the choices. defaultProject is filled in step with
     * showProject so the listener can map a position back to its DataProject. Example: ids [3, 5,
     * 7] with current 5 show [3, 7], and position 1 means id 7. With no current project, every
     * project is listed.
     */
    private fun setSpinnerProject(){
        if (itemView != null && mActivity != null){
            val showProject = ArrayList<String>()
            val defaultProject = ArrayList<DataProject>()
            projectList.forEach {
                val pid = it.id
                if(getProjectId() == null){
                    showProject.add(it.title)
                    defaultProject.add(it)
                } else if(pid != getProjectId()){
                    showProject.add(it.title)
                    defaultProject.add(it)
                }
            }

            val adapter = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_dropdown_item, showProject)
            spinnerProject?.adapter = adapter
            spinnerProject?.onItemSelectedListener = ProjectSpinnerListener(defaultProject, this)
        }
    }

    private fun setStatusBar(){
        if (itemView != null && mActivity != null){
            val window: Window = mActivity!!.getWindow()
            // On API 19 and 20 only the translucent flag is available. From 21 that flag is
            // cleared and the bar colour set to transparent instead, while the layout flags let
            // content draw under the bar.
            if (Build.VERSION.SDK_INT in 19..20) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            if (Build.VERSION.SDK_INT >= 19) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            //make fully Android Transparent Status bar
            if (Build.VERSION.SDK_INT >= 21) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = Color.TRANSPARENT
            }
        }
    }

    private fun setTagsChip(){
        if (itemView != null && mActivity != null){
            // Existing chips are cleared first so that repeated calls do not stack duplicates.
            itemView.findViewById<ChipGroup>(R.id.listTagsRv).removeAllViews()
            if(tags.isNotEmpty()){
                itemView.findViewById<TextView>(R.id.addTags).visibility = View.GONE
                tags.forEach {
                    tagChip(it.tag, it.color)
                }
                // The add chip comes after the tags and appears only when tags exist. Otherwise
                // the separate addTags text is shown.
                addTagChip()
            } else {
                itemView.findViewById<TextView>(R.id.addTags).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Needed for the setView overload that takes padding.
     */
    @SuppressLint("RestrictedApi")
    private fun showAddTags(){
        if (itemView != null && mActivity != null){
            titleSubtask = ""
            val dialogBuilder = AlertDialog.Builder(mActivity!!)
            val inflater = mActivity!!.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_tag_add, null)
            setAddTag(dialogView)

            dialogBuilder.setView(dialogView, 30, 20, 30, 20)

            dialogAddTag = dialogBuilder.create()
            dialogAddTag?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Back and outside taps do not close this dialog, so only its own controls can dismiss
            // it.
            dialogAddTag?.setCancelable(false)
            dialogAddTag?.show()
        }
    }

    private fun showCollaboratorBottom() {
        if (itemView != null && mActivity != null){
            val inflater = mActivity!!.layoutInflater
            val view = inflater.inflate(R.layout.dialog_list_search, null)

            bottomCollabDialog = BottomSheetDialog(view.context)
            bottomCollabDialog.setContentView(view)
            bottomCollabDialog.show()
            bottomCollabDialog.setCancelable(true)
            bottomCollabDialog.setCanceledOnTouchOutside(true)

            view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            view.findViewById<RecyclerView>(R.id.rv_list).adapter = collabAdapter

            var selectedCol = ArrayList<TaskMember>()
            // This sorts members in place, so the new order persists for later users of the list.
            if (members.size > 1) members.sortWith(compareBy { it.memberName })

            members.forEach {
                // The more flag is reset on every member each time the sheet opens.
                it.more = false
                // The assigned member is left out of the collaborator choices. With no assignee,
                // everyone is offered.
                if (getAssignedId() != null){
                    if (it.memberId != getAssignedId()){
                        selectedCol.add(it)
                    }
                } else {
                    selectedCol.add(it)
                }
            }

            collabAdapter.setListMultiple(selectedCol, collaborators)
            collabAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener{
                override fun onClickItem(view: View, item: TaskMember, position: Int) {
                    // A tap toggles membership: a member already in collaborators is removed,
                    // otherwise a Collaborator is added for this task. The getTaskIdVal()!! throws
                    // if no task id is set.
                    val findSelectedId = collaborators.find { it.account_id == item.memberId }
                    if (findSelectedId != null){
                        collaborators.remove(findSelectedId)
                        collabAdapter.setSelected(position, false)
                    } else {
                        collaborators.add(Collaborator(item.memberId, getTaskIdVal()!!, "", 0,
                            0, item.memberPhoto, item.memberName))
                        collabAdapter.setSelected(position, true)
                    }
                    // The local list and its view are refreshed before updateCollaborator runs.
                    setRecyclerCollaborator()

                    updateCollaborator(item)
                }

                override fun onClickMore(view: View, item: TaskMember, position: Int) {

                }
            })

            view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(p0: Editable?) {}

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The list is filtered again on every text change.
                    collabAdapter.getFilter(s.toString())
                }
            })
        }
    }
    
}
